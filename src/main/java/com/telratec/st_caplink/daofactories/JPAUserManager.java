package com.telratec.st_caplink.daofactories;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.bo.User_roles;
import com.telratec.st_caplink.bo.User_roles.Role;
import com.telratec.st_caplink.bo.Users;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.authc.credential.PasswordService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This factory can be used to simply manage users. As this is pure JPA code,
 * it can be used for every target database.
 * 
 */
public class JPAUserManager {
    private static final Logger logger = LoggerFactory.getLogger(JPAUserManager.class);
    
    /**
     * @param aUser to be added to the database
     */
    public void createUser(EntityManager em, Users aUser) {
        // The EntityManager is closed in every path, so the caller must not use it again. Failures
        // are logged and not thrown, so the caller gets no signal that the insert failed.
        try {
            em.getTransaction().begin();        
            em.persist(aUser);
            em.getTransaction().commit();        
        } catch (Exception e) {
            // Roll back only while a transaction is still active. If begin() failed or commit()
            // already ended it, rollback() would throw IllegalStateException and hide the original
            // error.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            logger.error("Error creating user", e);
        } finally {
            if (em != null && em.isOpen()) {
                em.close();
            }
        }        
    }
   
    /**
     * Builds the admin user, attaches all roles (if roles are enabled) and then
     * stores it via the DAO factory. This can be used when shipping a new product
     * to create a user with maximum privileges at the beginning. The caller gives the
     * password, so none is written in the source.
     */    
    public void createSTAdmin(String password) {
        try {
            PasswordService pws = new DefaultPasswordService();         
            // The returned string carries its own algorithm, iteration count and salt, so
            // PasswordService.passwordsMatch can verify it later without any separate field.
            String encryptedPassword = pws.encryptPassword(password);
            
            Users tempUser = new Users();
            tempUser.setUsername("ST-Admin");
            tempUser.setPassword(encryptedPassword);
            tempUser.setPassword_salt("");

            // Role rows are attached only when roles are enabled. Otherwise the admin is stored
            // with an empty role collection.
            if (ST_Caplink.areRolesEnabled()) {
                for (Role role: Role.values()) {
                    User_roles tempRole = new User_roles();
                    // Both ends of the association are set, so the role knows its user and the
                    // user's collection holds the role.
                    tempRole.setTheUser(tempUser);
                    tempRole.setRole_name(role.toString());
                    tempUser.getRoles().add(tempRole);
                }
            }
            
            // This stores the user through the DAO factory, so no EntityManager is needed here.
            // Any failure is only logged.
            ST_Caplink.getTheDAOFactory().createUser(tempUser); 
        } catch (Exception e) {
            logger.error("Error creating ST admin", e);
        }
    }
    
    /**
     * This is a convenience method which loads the stored @User matching the
     * given user's name and then adds or removes the role.
     * 
     * @param aUser
     * @param aRole
     * @param hasRole
     * @return the added or removed role, or null if nothing was changed
     */
    public User_roles updateRoleForUser(EntityManager em, Users aUser, Role aRole, boolean hasRole) {
        // With roles disabled nothing is looked up and null is returned, the same as "no change".
        // On this path em is left open, unlike every other path.
        if (!ST_Caplink.areRolesEnabled()) {
            return null;
        }

        // The username is the entity id. The user is reloaded so the roles come from the stored
        // state, not from aUser.
        Users tempUser = em.find(Users.class, aUser.getUsername());
        return updateUserRole(em, tempUser, aRole, hasRole);
    }

    /**
     * Adds or removes one role in a single transaction and always closes em afterwards. It returns
     * null when removing a role the user lacks, or on any failure.
     */
    private User_roles updateUserRole(EntityManager em, Users user, Role role, boolean addRole) {
        User_roles result = null;

        try {
            em.getTransaction().begin();
            if (addRole) {
                logger.info("Adding role: " + role.toString());
                User_roles tempUserRole = new User_roles();
                tempUserRole.setTheUser(user);
                tempUserRole.setRole_name(role.toString());
                // The role is added to the collection as well as persisted, so the in-memory user
                // matches the database.
                user.getRoles().add(tempUserRole);
                em.persist(tempUserRole);    
                result = tempUserRole;
            } else {
                logger.info("Removing role: " + role.toString());
                logger.info("User has " + user.getRoles().size() + " roles.");
                // Roles are matched by name. If duplicates exist, only the first one is removed.
                User_roles theRole = user.getRoles().stream().filter(r -> r.getRole_name().equals(role.toString())).findFirst().orElse(null);
                if (theRole != null) {
                    logger.info("Removing role with ID: " + theRole.getRole_id());
                    em.remove(theRole);
                    user.getRoles().remove(theRole);
                    result = theRole;
                }
            }

            // flush() must come before clear(), or the pending changes would be discarded. After
            // clear() the returned role is detached.
            em.flush();
            em.clear();      
           
            // Commit transaction
            em.getTransaction().commit();        
        } catch (Exception e) {
            logger.error("Error updating user role", e);
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
        } finally {
            if (em != null && em.isOpen()) {
                em.close();
            }
        }        
        
        return result;
    }       

    /**
     * Deletes a @User with the name specified. This is done in two steps: First
     * the user is looked up, then the user is deleted from the database.
     * 
     * @param aUsername name of the user
     */
    public void deleteUser(EntityManager em, String aUsername) {
        logger.info("Trying to delete user: " + aUsername);

        try {
            // The lookup runs outside the transaction. An unknown name returns silently, and
            // finally still closes em.
            Users tempUser = em.find(Users.class, aUsername);
            if (tempUser == null) {
                return;    
            }

            em.getTransaction().begin();
            em.remove(tempUser);
            em.flush();
            em.clear();
      
            // Commit transaction
            em.getTransaction().commit();        
        } catch (Exception e) {
            logger.error("Error deleting user", e);
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
        } finally {
            if (em != null && em.isOpen()) {
                em.close();
            }
        }        
    }

    /**
     * This method just returns a @User with a specific @name. It is assumed that there
     * is only one user with that name!
     * 
     * @param aUsername name of user to find
     * @return a User or null if no such user is found
     */
    public Users findUserByName(EntityManager em, String aUsername) {
        try {
            logger.info("Trying to find user: " + aUsername);
           
            // find() goes by primary key, so there is at most one match. The returned entity is
            // detached once finally closes em.
            return em.find(Users.class, aUsername);
        } catch (Exception e) {
            logger.error("Error finding user by name", e);
        } finally {
            if (em != null && em.isOpen()) {
                em.close();
            } 
            
        }       
        // Reached only when an exception was caught.
        return null;
    }


    /**
     * This method looks for a user and changes its password by updating the 
     * password attribute.
     * 
     * @param aUsername name of user
     * @param aPassword new password
     */
    public void updateUserPassword(EntityManager em, String aUsername, String aPassword) {
        try {
            em.getTransaction().begin();        
            // The user is loaded inside the transaction, so it is managed and the changed password
            // is written on commit without merge. aPassword is stored exactly as given. An unknown
            // name causes a NullPointerException, which is logged and rolled back.
            Users user = em.find(Users.class, aUsername);
            user.setPassword(aPassword);
            em.getTransaction().commit();        
        } catch (Exception e) {
            logger.error("Error updating user password", e);
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
        } finally {
            if (em != null && em.isOpen()) {
                em.close();
            }
        }
    }

    /**
     * Retrieves all users and returns them as a list. If none are available, an empty
     * list is returned.
     * 
     * @return List of @User
     */
    public List<Users> getUserList(EntityManager em) {
        try {
            TypedQuery<Users> query = em.createQuery("SELECT u FROM Users u",
                Users.class);
            // The list is fully read before finally closes em, so it stays usable. An empty table
            // gives an empty list.
            return query.getResultList();
        } catch (Exception e) {
            logger.error("Error getting user list", e);
        } finally {
            if (em != null && em.isOpen()) {
                em.close();
            }
        }
        
        // Reached only when an exception was caught.
        return null;
    }
}
