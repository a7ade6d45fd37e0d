/*
 * Plain entity for one row of the USER table, read and written by UserDao. Every field is a boxed
 * value or a string, so any of them may be null to match a NULL column. A null id lets SQLite
 * assign the key on insert.
 */
package pl.melvodex.android.backend.data.model.database;

/**
 * Entity mapped to table USER.
 */
public class User {

    private Long id;
    private String name;
    private String city;
    private String email;
    /**
     * Stored as text in column FACEBOOK_ID; nothing here checks its form.
     */
    private String facebook_id;

    public User() {
    }

    public User(Long id, String name, String city, String email, String facebook_id) {
        this.id = id;
        this.name = name;
        this.city = city;
        this.email = email;
        this.facebook_id = facebook_id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFacebook_id() {
        return facebook_id;
    }

    public void setFacebook_id(String facebook_id) {
        this.facebook_id = facebook_id;
    }

}
