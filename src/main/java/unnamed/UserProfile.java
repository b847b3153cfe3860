package unnamed;

// Represents a user profile with name, title, address, score, rank
public final class UserProfile extends BaseItem {

    public String name;
    public String title;
    public String address;
    public byte kind;
    public String url;
    public int score;
    public int rank;
    public String iconUrl;

    public UserProfile() {
        super();
    }

    public UserProfile(long userId, int profileId, int timestamp, int type, int flags) {
        super(userId, profileId, timestamp, type);
        // The last argument is stored in the inherited statusCode field; profileId goes to the base as
        // its second value.
        this.statusCode = flags;
    }
}
