/*
 * JPA entity for one row of the users table, identified by its username and kept in Hibernate's
 * second-level cache with a read-write strategy. It owns the user's role rows as a set of
 * User_roles: cascade ALL and orphan removal mean that saving the user saves its roles, and that a
 * role dropped from the set is deleted.
 */
package com.telratec.st_caplink.bo;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A user of the station (table users). The roles are loaded eagerly, since they are read after
 * the EntityManager that loaded the user has been closed.
 */
@Entity(name = "Users")
@Table(name = "users")
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Users {

    /**
     * The username is the primary key, so em.find with a name loads the user.
     */
    @Id
    private String username;

    private String password;

    private String password_salt;

    /**
     * The foreign key is written from User_roles.theUser, so a new role must have setTheUser
     * called and must also be added to this set.
     */
    @OneToMany(mappedBy = "theUser", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private Set<User_roles> roles = new HashSet<>();

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword_salt() {
        return password_salt;
    }

    public void setPassword_salt(String password_salt) {
        this.password_salt = password_salt;
    }

    /**
     * Returns the live set, so callers add and remove roles on it directly.
     */
    public Set<User_roles> getRoles() {
        return roles;
    }

    @Override
    public String toString() {
        // Lists of users show the name; this is null before setUsername.
        return username;
    }
}
