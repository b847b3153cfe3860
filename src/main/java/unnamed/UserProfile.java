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

    public UserProfile(long id, int version, int method, int kind, int statusCode) {
        super(id, version, method, kind);
        this.statusCode = statusCode;
    }
}
