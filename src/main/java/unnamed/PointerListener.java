package unnamed;

/**
 * 指针事件监听器
 */
public interface PointerListener {

    /**
     * 处理指针事件
     *
     * @param x int
     * @param y int
     */
    public void onPointer(final int x, final int y);
}
