/*
 * JPA entity linking one role name to one Users row, with an enum of the role names the
 * application checks against the security subject.
 */
package com.telratec.st_caplink.bo;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class User_roles {

    /**
     * Constant names serve as role strings: DeviceInterface compares
     * Role.INTERFACE_MANAGER.toString() with the Shiro subject's roles, so a constant's name must
     * equal the role text the security realm reports, and renaming one changes what is matched.
     */
    public static enum Role{
        SINGLE_TESTER, SINGLE_TEST_EDITOR, TEST_PLAN_EXECUTOR_BY_ID, TEST_PLAN_EXECUTOR_MANUALLY, TEST_PLAN_EDITOR, DUMMY_TEST_EXECUTOR, WORKSTATION_NANAGER, USER_MANAGER, STORAGE_MANAGER, INTERFACE_MANAGER, APP_TERMINATOR
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long role_id;

    @Size(max = 100)
    private String role_name;

    /**
     * Every role row must name its user, because the username column is non-null; several role
     * rows may belong to one user.
     */
    @ManyToOne
    @JoinColumn(name = "username", nullable = false)
    private Users theUser;

    public long getRole_id() {
        return role_id;
    }

    public void setRole_id(long role_id) {
        this.role_id = role_id;
    }

    public String getRole_name() {
        return role_name;
    }

    public void setRole_name(String role_name) {
        this.role_name = role_name;
    }

    public Users getTheUser() {
        return theUser;
    }

    public void setTheUser(Users aUser) {
        this.theUser = aUser;
    }
}
