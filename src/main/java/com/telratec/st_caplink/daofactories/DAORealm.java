package com.telratec.st_caplink.daofactories;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.bo.User_roles;
import com.telratec.st_caplink.bo.Users;

import java.util.HashSet;
import java.util.Set;

import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authc.credential.PasswordMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Realm for dealing with authentication using {@link DAOFactory}.
 */
public class DAORealm extends AuthorizingRealm {

    /**
     * Passed as the realm name into every SimpleAccount this realm returns.
     */
    public static final String REALM_NAME = "MY_REALM";

    public static final int HASH_ITERATIONS = 200;

    private static final transient Logger log = LoggerFactory.getLogger(DAORealm.class);

    /**
     * Constructor. Sets the cache manager and the credentials matcher to use.
     */
    public DAORealm(CacheManager cacheManager) {
        // Logins succeed only when the stored password matches the submitted one under Shiro's
        // PasswordMatcher. Plain-text passwords in the data source therefore will not match.
        super(cacheManager, new PasswordMatcher());
    }

    /*
     *  Basic authorization logic goes here, just retrieve the assigned roles of the principals (user) from the database
     */
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {

        // Get user name from the provided principals
        String username = (String) principals.getPrimaryPrincipal();

        // Retrieve user by its name
        Users user = ST_Caplink.getTheDAOFactory().findUserByName(username);

        // Create roles list
        Set<String> roles = new HashSet<>(user.getRoles().size());
        // Only role names are kept; the set collapses users holding the same role name twice.
        for (User_roles role : user.getRoles())  {
            roles.add(role.getRole_name());
        }

        // Create and return authorization info object. It carries roles only and no permissions,
        // so permission checks against this realm find nothing granted.
        return new SimpleAuthorizationInfo(roles);
    }

    /*
     *  Looks up the user named in the token and returns its stored credentials for matching.
     */
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {

        // If token is not of type UsernamePasswordToken throw exception and stop execution
        if (!(token instanceof UsernamePasswordToken))
            throw new IllegalStateException("Token has to be instance of UsernamePasswordToken class");
        // The instanceof check above guarantees this cast.
        UsernamePasswordToken userPassToken = (UsernamePasswordToken)token;

        // Throw exception if user name is null
        if (userPassToken.getUsername() == null) {
            // AccountException is an AuthenticationException, so the login fails the same way as
            // for bad credentials.
            throw new AccountException("Null usernames are not allowed by this realm.");
        }

        // Retrieve user data from the data source
        Users user = ST_Caplink.getTheDAOFactory().findUserByName(userPassToken.getUsername());
        log.info("user found: " + user.getUsername());

        // Create and return authentication info object. The username becomes the primary
        // principal. doGetAuthorizationInfo casts it back to String, so it must stay a String.
        return new SimpleAccount(user.getUsername(), user.getPassword(), REALM_NAME);
    }

    /*
    * Delegates to the superclass
    */
    @Override
    public void setCredentialsMatcher(CredentialsMatcher credentialsMatcher) {
        super.setCredentialsMatcher(credentialsMatcher);
    }
}
