package unnamed;

/**
 * Callbacks for contact updates and for received result items.
 */
public interface ContactListener
{
    /**
     * 联系人信息回调
     * @param contact 联系人信息
     */
    void onContactUpdated(ContactInfo contact);

    /**
     * 结果回调
     * @param result 返回的结果
     */
    void onResultReceived(BaseItem result);
}
