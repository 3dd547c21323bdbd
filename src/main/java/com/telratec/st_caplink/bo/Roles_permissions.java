/*
 * JPA entity, cached read-write by Hibernate, that attaches one permission string to a role; many
 * rows may point at the same User_roles.
 */
package com.telratec.st_caplink.bo;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Roles_permissions {
    @Id
    @GeneratedValue
    private Long permission_id;

    /**
     * The foreign key column is named role_name, and this entity owns the link to the role.
     */
    @ManyToOne
    @JoinColumn(name = "role_name")
    private User_roles role;

    /**
     * Bean Validation rejects permission strings longer than 100 characters.
     */
    @Size(max = 100)
    private String permission;

    public User_roles getRole() {
        return role;
    }

    public void setRole(User_roles role) {
        this.role = role;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
