/*
 * Carries one tenant language as a plain mutable bean with getters, setters and no logic.
 */
package kd.bos.mc.mode;

/**
 * 租户语言
 */
public class Language {

    private long id;
    private String number;
    private String name;
    private String description;
    /**
     * Read through isDefault() and written through setDefault(boolean), and false until set;
     * nothing here checks that only one language of a tenant is flagged as default.
     */
    private boolean isDefault;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
