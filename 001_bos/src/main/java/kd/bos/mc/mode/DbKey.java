/*
 * Identifies a database key record by id, number and name, which are written only through setters.
 * Equality and hashing use all three fields together, so two keys match only when each field is
 * equal or both are null.
 */
package kd.bos.mc.mode;

import java.util.Objects;

/**
 * 数据库标识(mc_dbkey_entity)
 */
public class DbKey {

    private Long id;
    private String number;
    private String name;

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DbKey)) {
            return false;
        }
        DbKey dbKey = (DbKey) o;
        return Objects.equals(id, dbKey.id) && Objects.equals(number, dbKey.number) && Objects.equals(name, dbKey.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number, name);
    }
}
