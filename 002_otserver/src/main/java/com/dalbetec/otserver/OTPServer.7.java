/*
 * Connects a database access object to the authentication realms and root resources of a Jigsaw
 * HTTP server, and keeps SSL settings both as an object and as text properties. Each Store method
 * first applies a change to Jigsaw through the matching Change or Set method and writes the value
 * to the database only when that call returns true. UpdateJigsawSettings works in the other
 * direction, reading stored values from the database and pushing them into Jigsaw without writing
 * anything back. Every realm or user access locks a ResourceReference and unlocks it in a finally
 * block, locking the realm first and the user inside it. Server-wide login is switched by adding
 * or removing a GenericAuthFilter frame on the resource found by looking up "Dalbetec" from the
 * server root.
 */
package com.dalbetec.otserver;
import com.dalbetec.otserver.db.OTPDBAccess;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.settings.SSLSettings;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.session.ClientSessionManager;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.w3c.jigsaw.auth.AuthRealm;
import org.w3c.jigsaw.auth.AuthUser;
import org.w3c.jigsaw.auth.GenericAuthFilter;
import org.w3c.jigsaw.auth.RealmsCatalog;
import org.w3c.jigsaw.http.httpd;
import org.w3c.tools.resources.FramedResource;
import org.w3c.tools.resources.InvalidResourceException;
import org.w3c.tools.resources.LookupResult;
import org.w3c.tools.resources.LookupState;
import org.w3c.tools.resources.MultipleLockException;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.Resource;
import org.w3c.tools.resources.ResourceReference;

/**
 * This is the main (class) engine behind the server. It holds the database
 * server connection and the Jigsaw (http) server.
 */
public class OTPServer extends Thread {
    // OTPServer objects
    private OTPDBAccess fDBAccess = null;

    // Web client manager
    private ClientSessionManager fWebClientManager = null;

    // Properties store
    private Properties fServerProperties = new Properties();
    /**
     * Set to true by SetSSLSettings after it writes the SSL keys into fServerProperties; no shown
     * method clears it.
     */
    private boolean fSettingsDirty = false;

    // SSL settings
    private SSLSettings m_sslSettings = null;

    /**
     * The settings reference is stored under this object's monitor, the same one GetSSLSettings
     * uses, and the properties are then written under the monitor of fServerProperties. The two
     * blocks run one after the other, not nested, so a reader can see the new settings object
     * before the properties change. Properties is a Hashtable, so a null from any getter makes put
     * throw NullPointerException, leaving the earlier keys written and the dirty flag unset.
     */
    public void SetSSLSettings( SSLSettings newSettings ) {
        synchronized( this ) {
            m_sslSettings = newSettings;
        }
            synchronized( fServerProperties ) {
                // The two boolean flags are stored as the text "true" or "false", because the
                // properties hold only strings.
                fServerProperties.put("sslkeystore", Boolean.toString(newSettings.Keystore()));
                fServerProperties.put("sslactive", Boolean.toString(newSettings.Active()));
                fServerProperties.put("sslsitename", newSettings.GetSiteName());
                fServerProperties.put("sslcompany", newSettings.GetCompany());
                fServerProperties.put("sslorgunit", newSettings.GetOrg());
                fServerProperties.put("sslcity", newSettings.GetCity());
                fServerProperties.put("sslstate", newSettings.GetState());
                fServerProperties.put("sslcountry", newSettings.GetCountry());
                fServerProperties.put("sslpassword", newSettings.GetPassword());
                fSettingsDirty = true;
            }
    }

    /**
     * Returns whatever reference SetSSLSettings last stored, or null if it has never been called.
     */
    public SSLSettings GetSSLSettings() {
        synchronized( this ) {
            return m_sslSettings;
        }
    }

    /**
     * Does nothing when no web client manager has been assigned.
     */
    public void DropInactiveWebSessions() {
        if (fWebClientManager != null)
            fWebClientManager.CheckClientSessions();
    }

    public ClientSessionManager GetWebClientManager() { return fWebClientManager; }

    /**
     * @param username - attempted username which must be a visible person
     * @param password - password which must match person password
     * @return 1 if the password matches, 2 if the person has no password, otherwise 0
     */
    public int CheckClientLogin(String username, String password) {
        // Returns 1 when the password matches, 2 when it does not match and the stored password is
        // empty, and 0 in every other case, including an unknown user.
        OTPUser user = GetUser(username);

        // All five conditions must hold. The stored user name must equal the argument exactly,
        // case included, and any demo state reported by WasDemo refuses every login with 0.
        if (user != null
        	&& user.IsVisible()
            && (user.GetUserType().equals("Person"))
            && (user.GetUserName().equals(username))
            && (!WasDemo())) {
            String currentPassword = user.GetPassword();

            // Both passwords are compared as UTF-8 bytes with MessageDigest.isEqual, which does
            // not stop at the first differing byte. A null password never matches. For example,
            // stored "abc" and given "abd" gives 0, stored "" and given "x" gives 2, and stored ""
            // and given "" gives 1, because equal empty arrays match first.
            if (password != null
                && MessageDigest.isEqual(currentPassword.getBytes(StandardCharsets.UTF_8),
                                         password.getBytes(StandardCharsets.UTF_8)))
				return 1;
            else if (currentPassword.length() > 0)
				return 0;
            else
				return 2;
        }
        else return 0;
    }

    /**
     * Reads each stored setting from the database and applies it to Jigsaw through the non-storing
     * methods. A failure is only logged, and the remaining steps still run.
     */
    public void UpdateJigsawSettings() {
        Log("Updating password.", 0);
        String p = fDBAccess.GetPassword();
        // An empty stored admin password is skipped, so Jigsaw keeps its current admin password.
        if (p.length() > 0) {
            if (!ChangeJigsawPasswords(p))
				Log("Unable to restore admin password",	1);
        }
        Log("Updating login requirement.", 0);
        boolean bLoginReq = fDBAccess.GetLoginRequired();
        if (!SetServerIsLoginRequired(bLoginReq))
			Log("Unable to restore admin login requirement", 1);
        Log("Updating web viewer name.", 0);
        String wvn = fDBAccess.GetViewerName();
        String wvp = fDBAccess.GetViewerPassword();
        // With both a stored name and a stored password, the current WebUser user, found by
        // GetWebViewerUserName, is replaced by one carrying the stored name and password. A stored
        // name without a password changes nothing.
        if ((wvn.length() > 0) && (wvp.length() > 0)) {
            if (!ChangeWebViewerName(GetWebViewerUserName(), wvn, wvp))
				Log("Unable to restore web viewer name",
                1);
        }
        else if (wvp.length() > 0) {
            wvn = GetWebViewerUserName();
            // With only a password stored, the password is set on the user name currently in the
            // WebUser realm.
            if (!ChangeWebViewerPassword(GetWebViewerUserName(), wvp))
				Log("Unable to restore web viewer password", 1);
        }
        Log("Updating web viewer login requirement.", 0);
        // Unlike the password steps, the viewer login requirement is always applied, whether the
        // stored value is true or false.
        bLoginReq = fDBAccess.GetViewerLoginRequired();
        if (!SetWebViewerIsLoginRequired(bLoginReq))
			Log("Unable to restore web viewer login requirement", 1);
    }

    /**
     * @return server admin password or empty string
     */
    public String GetServerAdminPassword() {
        // Reads the password of user "Admin" in realm "Admin". Any failure is logged and leaves
        // the result as "", which the caller cannot tell apart from a genuinely empty password.
        String sPassword = "";
        RealmsCatalog catalog = GetJigsawServer().getRealmsCatalog();
        if (catalog != null) {
            ResourceReference realmRef = catalog.loadRealm("Admin");
            if (realmRef != null) {
                AuthRealm realm;
                try {
                    // The realm stays locked while its user is loaded and locked. The user is
                    // unlocked in the inner finally and the realm in the outer one, so the locks
                    // are released in reverse order.
                    realm = (AuthRealm) realmRef.lock();
                    ResourceReference userRef = realm.loadUser("Admin");
                    if (userRef != null) {
                        AuthUser user;
                        try {
                            user = (AuthUser) userRef.lock();
                            sPassword = user.getPassword();
                        } catch (InvalidResourceException ire) {
                            OTPUtils.Log("Invalid user Admin, unable to retrieve password.", 2);
                        } finally {
                            userRef.unlock();
                        }
                    }
                    else {
                        OTPUtils.Log("Missing user Admin, unable to retrieve password.", 2);
                    }
                } catch (InvalidResourceException ire) {
                    OTPUtils.Log("Invalid realm Admin, unable to retrieve password.", 2);
                } finally {
                    realmRef.unlock();
                }
            }
            else {
                OTPUtils.Log("Missing realm Admin, unable to retrieve password.", 2);
            }
        } else {
            OTPUtils.Log("No catalog for http server!  Unable to access passwords.", 2);
        }
        return sPassword;
    }

    /**
     * @param serverAdmin - new server admin password
     * @return true if updated OK
     */
    public boolean StoreJigsawPasswords(String serverAdmin) {
        // The database keeps the new password only when both Jigsaw admin realms accepted it.
        if (ChangeJigsawPasswords(serverAdmin)) {
        fDBAccess.SetPassword(serverAdmin);
        return true;
        }

        else
            return false;
    }

    /**
     * @param serverAdmin - new server admin password
     * @return true if updated OK
     */
    public boolean ChangeJigsawPasswords(String serverAdmin) {
        // Sets the same password on user "Admin" in two realms, "Admin" and "admin". Each realm
        // has its own flag, and the method returns true only when both were updated.
        boolean bUpdatedAdminUpper = false;
        boolean bUpdatedAdminLower = false;
        httpd server = GetJigsawServer();
        RealmsCatalog catalog = server.getRealmsCatalog();

        if (catalog != null) {
            ResourceReference realmRef = catalog.loadRealm("Admin");
            if (realmRef != null) {
                AuthRealm realm;
                try {
                    realm = (AuthRealm) realmRef.lock();
                    ResourceReference userRef = realm.loadUser("Admin");
                    if (userRef != null) {
                        AuthUser user;
                        try {
                            user = (AuthUser) userRef.lock();
                            user.setPassword(serverAdmin);
                            OTPUtils.Log("Server password updated for Admin.", 0);
                            bUpdatedAdminUpper = true;
                        } catch (InvalidResourceException ire) {
                            OTPUtils.Log("Invalid user Admin in realm Admin, unable to update password.", 2);
                        } finally {
                            userRef.unlock();
                        }
                    }
                    else {
                        OTPUtils.Log("Missing user Admin, unable to update password.", 2);
                    }
                    // The realm is saved even when its user is missing. The save is skipped only
                    // when locking the realm throws.
                    realm.save();
                } catch (InvalidResourceException ire) {
                    OTPUtils.Log("Invalid realm Admin, unable to update password.", 2);
                } finally {
                    realmRef.unlock();
                }
            }
            else {
                OTPUtils.Log("Missing realm Admin, unable to update password.", 2);
            }

            // The same reference variable is reused for the second, lower-case realm. Its user is
            // still named "Admin".
            realmRef = catalog.loadRealm("admin");
            if (realmRef != null) {
                AuthRealm realm;
                try {
                    realm = (AuthRealm) realmRef.lock();
                    ResourceReference userRef = realm.loadUser("Admin");
                    if (userRef != null) {
                        AuthUser user;
                        try {
                            user = (AuthUser) userRef.lock();
                            user.setPassword(serverAdmin);
                            OTPUtils.Log("Server password updated for admin.", 0);
                            bUpdatedAdminLower = true;
                        } catch (InvalidResourceException ire) {
                            OTPUtils.Log("Invalid user admin, unable to update password.", 2);
                        } finally {
                            userRef.unlock();
                        }
                    }
                    else {
                        OTPUtils.Log("Missing user Admin in realm admin, unable to update password.", 2);
                    }
                    realm.save();
                } catch (InvalidResourceException ire) {
                    OTPUtils.Log("Invalid realm admin, unable to update password.", 2);
                } finally {
                    realmRef.unlock();
                }
            }
            else {
                OTPUtils.Log("Missing realm admin, unable to update password.", 2);
            }
            // The catalog is saved and the server checkpointed whenever a catalog exists, even
            // after failures. A password already set in one realm therefore persists when the
            // method returns false.
            catalog.save();
            server.checkpoint();
        } else {
            OTPUtils.Log("No catalog for http server!  Unable to update passwords.", 2);
        }

        // For example, if realm "Admin" is updated but realm "admin" is missing, the result is
        // false and StoreJigsawPasswords does not record the new password, although Jigsaw already
        // holds it.
        if (bUpdatedAdminLower && bUpdatedAdminUpper)
			return true;
        else
			return false;
    }

    /**
     * Starts at true and becomes false only when the lookup succeeds and the resource has no
     * GenericAuthFilter frame. Every failure path therefore reports that login is required.
     */
    public boolean GetServerIsLoginRequired() {
        boolean retVal = true;

        FramedResource root = GetJigsawServer().getRoot();
        if (root != null) {
            try {
                // The lookup resolves the path "Dalbetec" from the root resource. The same path is
                // used by SetServerIsLoginRequired.
                LookupState lookup = new LookupState("Dalbetec");
                LookupResult result = new LookupResult(null);
                if (root.lookup(lookup, result)) {
                    ResourceReference rr = result.getTarget();
                    if (rr != null) {
                        Resource dalbetec;
                        try {
                            dalbetec = rr.lock();
                            // Loading the class by name yields the same Class as
                            // GenericAuthFilter.class, and getFrame returns the resource's frame
                            // of that class or null.
                            Class dalbetecFilter = Class.forName("org.w3c.jigsaw.auth.GenericAuthFilter");
                            GenericAuthFilter filter = (GenericAuthFilter) dalbetec.getFrame(dalbetecFilter);
                            if (filter == null)
								retVal = false;
                        }
                        catch (InvalidResourceException ire) {
                            OTPUtils.Log("Exception: Invalid directory resource, unable to retrieve login requirement.", 2);
                        }
                        catch (Exception e) {
                            OTPUtils.Log("Edit Passwords Exception: " + e.toString() + ", unable to retrieve login requirement.",
                            2);
                        }
                        catch (Error e) {
                            OTPUtils.Log("Edit Passwords Error: " + e.toString() + ", unable to retrieve login requirement.",
                            2);
                        }
                        finally {
                            // The lock taken on the resource is released on every path, including
                            // the Error catch.
                            rr.unlock();
                        }
                    }
                    else {
                        OTPUtils.Log("Lookup of directory failed, no result target, unable to retrieve login requirement.",
                        2);
                    }
                }
                else {
                    OTPUtils.Log("Lookup of directory failed, unable to retrieve login requirement.",
                    2);
                }
            }
            catch (ProtocolException pe) {
                OTPUtils.Log("Protocol exception: " + pe.toString() + ". Lookup of directory failed, unable to retrieve login requirement.",
                2);
            }
        }
        else {
            OTPUtils.Log("No root resource on server! Lookup of directory failed, unable to retrieve login requirement.",
            2);
        }
        return retVal;
    }

    /**
     * The database is updated only when Jigsaw reports success. The return value of
     * SetServerIsLoginRequired(false) matters here, as explained at the removal branch.
     */
    public boolean StoreServerIsLoginRequired(boolean On) {
        if (SetServerIsLoginRequired(On)) {
        fDBAccess.SetLoginRequired(On);

        return true;
        }

        else
            return false;
    }

    /**
     * Turn authentication on/off for entire server. This depends on a "magic"
     * subdirectory called Dalbetec.
     *
     * @param On -
     *            true if you want login activated
     *
     * @return true if the requirement was changed or already in place
     */
    public boolean SetServerIsLoginRequired(boolean On) {
        // sValue is only assigned in the branch that turns login on, and retVal stays false unless
        // a branch below sets it.
        String sValue = "";
        boolean retVal = false;

        httpd server = GetJigsawServer();
        FramedResource root = server.getRoot();
        if (root != null) {
            try {
                LookupState lookup = new LookupState("Dalbetec");
                LookupResult result = new LookupResult(null);
                if (root.lookup(lookup, result)) {
                    ResourceReference rr = result.getTarget();
                    if (rr != null) {
                        Resource dalbetec;
                        try {
                            dalbetec = rr.lock();

                            Class dalbetecFilter = Class
                            .forName("org.w3c.jigsaw.auth.GenericAuthFilter");
                            GenericAuthFilter filter = (GenericAuthFilter) dalbetec
                            .getFrame(dalbetecFilter);
                            // Turning on with no filter present creates a new GenericAuthFilter,
                            // registers it as a frame named "frame-1", and points its "realm"
                            // attribute at the "Admin" realm.
                            if (On) {
								if (filter == null) {
                                    try {
                                        filter = (GenericAuthFilter) Class
                                        .forName(
                                        "org.w3c.jigsaw.auth.GenericAuthFilter")
                                        .newInstance();
                                    } catch (Exception ex) {
                                        OTPUtils.Log("Exception: Cannot create authorization filter resource, cannot change login requirement.",
                                        2);
                                    }
                                    // The defaults table carries only the frame identifier passed
                                    // to registerFrame.
                                    Hashtable<String, String> defs = new Hashtable<String, String>(3);
                                    defs.put("identifier", "frame-1");
                                    ((FramedResource) dalbetec)
                                    .registerFrame(filter,
                                    defs);
                                    dalbetec.markModified();
                                    // lookupAttribute returns a negative index when the attribute
                                    // does not exist. In that case the frame stays registered but
                                    // the method returns false.
                                    int nIndex = filter.lookupAttribute("realm");
                                    if (nIndex >= 0) {
                                        sValue = "Admin";
                                        filter.setValue(nIndex, sValue);
                                        filter.markModified();
                                        retVal = true;
                                        OTPUtils.Log("Server login requirement activated.", 0);
                                    }
                                    else {
                                        String sErr = "Error: No GenericAuthFilter Realm attribute found, cannot change login requirement.";
                                        OTPUtils.Log(sErr, 2);
                                    }
                                }
                                else {
                                    // An existing filter counts as success without checking which
                                    // realm it uses.
                                    OTPUtils.Log("Login already required.", 0);
                                    retVal = true;
                                }
                            }
                            else {
                                // Turning off returns true only when a filter was actually
                                // removed. If none existed, retVal stays false while the removal
                                // message is still logged, so StoreServerIsLoginRequired(false)
                                // then leaves the database unchanged.
                                if (filter != null) {
                                    // The frame is unregistered and the resource marked modified
                                    // before the filter is deleted, so the change to the resource
                                    // is saved without it.
                                    dalbetec.unregisterFrame(filter);
                                    dalbetec.markModified();
                                    filter.delete();
                                    retVal = true;
                                }
                                OTPUtils.Log("Server login requirement removed.", 0);
                            }
                        }
                        catch (InvalidResourceException ire) {
                            OTPUtils.Log("Exception: Invalid directory resource, cannot change login requirement.", 2);
                        }
                        catch (Exception e) {
                            OTPUtils.Log("Exception: " + e.toString() + ". Cannot change login requirement.", 2);
                        }
                        catch (Error e) {
                            OTPUtils.Log("Error: " + e.toString() + ". Cannot change login requirement.", 2);
                        }
                        finally {
                            rr.unlock();
                        }
                    }
                    else {
                        OTPUtils.Log("Lookup of directory failed, no result target.  Cannot change login requirement.", 2);
                    }
                }
                else {
                    OTPUtils.Log("Lookup of directory failed, cannot change login requirement.", 2);
                }
            }
            catch (ProtocolException pe) {
                OTPUtils.Log("Protocol exception: " + pe.toString() + ". Lookup of directory failed, cannot change login requirement.", 2);
            }
        }
        else {
            OTPUtils.Log("No root resource on server! Lookup of directory failed, cannot change login requirement.", 2);
        }
        // The server is checkpointed on every path, including when the root or the lookup was
        // missing.
        server.checkpoint();
        return retVal;
    }

    public boolean StoreWebViewerName(String oldname, String newname,
        String password) {
        // Both the new name and its password are saved, because ChangeWebViewerName creates a
        // fresh user that has only this password.
        if (ChangeWebViewerName(oldname, newname, password)) {
            fDBAccess.SetViewerName(newname);
        fDBAccess.SetViewerPassword(password);
        return true;
        }
        else
            return false;
    }

    /**
     * The database password changes only when the user named here exists in the WebUser realm and
     * accepted the new password.
     */
    public boolean StoreWebViewerPassword(String name, String password) {
        if (ChangeWebViewerPassword(name, password)) {
            fDBAccess.SetViewerPassword(password);

        return true;
        }
        else
            return false;
    }

    /**
     * The database value follows Jigsaw only when SetWebViewerIsLoginRequired reports success.
     */
    public boolean StoreWebViewerIsLoginRequired(boolean On) {
        if (SetWebViewerIsLoginRequired(On)) {
            fDBAccess.SetViewerLoginRequired(On);
            return true;
        }
        else
            return false;
    }

    /**
     * @return web viewer username or empty string
     */
    public String GetWebViewerUserName() {
        // Returns the name of the first user enumerated in the WebUser realm, or "" when the realm
        // is empty or cannot be read. Which user comes first depends on the realm's enumeration
        // order.
        String sName = "";
        String userName;
        RealmsCatalog catalog = GetJigsawServer().getRealmsCatalog();
        if (catalog != null) {
            ResourceReference realmRef = catalog.loadRealm("WebUser");
            if (realmRef != null) {
                AuthRealm realm;
                try {
                    realm = (AuthRealm) realmRef.lock();
                    Enumeration names = realm.enumerateUserNames();
                    // An empty enumeration gives a null name, which skips loadUser and falls
                    // through to the "No users" log.
                    userName = names.hasMoreElements() ? (String) names.nextElement() : null;
                    ResourceReference userRef = (userName != null) ? realm.loadUser(userName) : null;
                    if (userRef != null) {
                        AuthUser user;
                        try {
                            user = (AuthUser) userRef.lock();
                            sName = user.getName();
                        } catch (InvalidResourceException ire) {
                            OTPUtils.Log("Invalid user " + userName + ", unable to retrieve.", 2);
                        } finally {
                            userRef.unlock();
                        }
                    }
                    else {
                        OTPUtils.Log("No users in WebUser..", 2);
                    }
                } catch (InvalidResourceException ire) {
                    OTPUtils.Log("Invalid realm WebUser, unable to retrieve user name.", 2);
                } finally {
                    realmRef.unlock();
                }
            }
            else {
                OTPUtils.Log("Missing realm WebUser, unable to retrieve user name.", 2);
            }
        } else {
            OTPUtils.Log("No catalog for http server!  Unable to access user name.", 2);
        }
        return sName;
    }

    /**
     * @param userName - the server web viewer username
     * @return web viewer password or empty string
     */
    public String GetWebViewerPassword(String userName) {
        // Looks the user up by the given name in the WebUser realm. An unknown name, or any lock
        // failure, logs and returns "".
        String sPassword = "";
        RealmsCatalog catalog = GetJigsawServer().getRealmsCatalog();
        if (catalog != null) {
            ResourceReference realmRef = catalog.loadRealm("WebUser");
            if (realmRef != null) {
                AuthRealm realm;
                try {
                    realm = (AuthRealm) realmRef.lock();
                    ResourceReference userRef = realm.loadUser(userName);
                    if (userRef != null) {
                        AuthUser user;
                        try {
                            user = (AuthUser) userRef.lock();
                            sPassword = user.getPassword();
                        } catch (InvalidResourceException ire) {
                            OTPUtils.Log("Invalid user " + userName + ", unable to retrieve password.", 2);
                        } finally {
                            userRef.unlock();
                        }
                    }
                    else {
                        OTPUtils.Log("Missing user " + userName + ", unable to retrieve password.", 2);
                    }
                } catch (InvalidResourceException ire) {
                    OTPUtils.Log("Invalid realm WebUser, unable to retrieve password.", 2);
                } finally {
                    realmRef.unlock();
                }
            }
            else {
                OTPUtils.Log("Missing realm WebUser, unable to retrieve password.", 2);
            }
        } else {
            OTPUtils.Log("No catalog for http server!  Unable to access passwords.", 2);
        }
        return sPassword;
    }

    /**
     * @param name -
     *            web viewer user name
     * @param password -
     *            new web viewer password
     * @return true if change is accepted by the server
     */
    public boolean ChangeWebViewerPassword(String name, String password) {
        // Same lock, save and checkpoint pattern as ChangeJigsawPasswords, applied to one user in
        // the WebUser realm. It returns true only when that user was found and its password was
        // set.
        boolean bUpdatedWebViewer = false;
        httpd server = GetJigsawServer();
        RealmsCatalog catalog = server.getRealmsCatalog();

        if (catalog != null) {
            ResourceReference realmRef = catalog.loadRealm("WebUser");
            if (realmRef != null) {
                AuthRealm realm;
                try {
                    realm = (AuthRealm) realmRef.lock();
                    ResourceReference userRef = realm.loadUser(name);
                    if (userRef != null) {
                        AuthUser user;
                        try {
                            user = (AuthUser) userRef.lock();
                            user.setPassword(password);
                            OTPUtils.Log("WebViewer password updated.", 0);
                            bUpdatedWebViewer = true;
                        } catch (InvalidResourceException ire) {
                            OTPUtils.Log("Invalid user " + name + ", unable to update password.", 2);
                        } finally {
                            userRef.unlock();
                        }
                    }
                    else {
                        OTPUtils.Log("Missing user " + name + ", unable to update password.", 2);
                    }
                    // Saved even when the user was missing, matching the admin password methods.
                    realm.save();
                } catch (InvalidResourceException ire) {
                    OTPUtils.Log("Invalid realm WebUser, unable to update password.", 2);
                } finally {
                    realmRef.unlock();
                }
            }
            else {
                OTPUtils.Log("Missing realm WebUser, unable to update password.", 2);
            }
            catalog.save();
            server.checkpoint();
        } else {
            OTPUtils.Log("No catalog for http server!  Unable to update password.", 2);
        }
        return bUpdatedWebViewer;
    }

    /**
     * @param oldName -
     *            old web viewer user name
     * @param newName -
     *            new web viewer user name
     * @param password -
     *            new web viewer password
     * @return true if change is accepted by the server
     */
    public boolean ChangeWebViewerName(String oldName, String newName, String password) {
        // Replaces the viewer account by removing oldName and registering a fresh AuthUser under
        // newName, then setting its password. For example, when oldName equals newName, the user
        // is removed and recreated with only the new password.
        boolean bUpdatedWebViewer = false;
        httpd server = GetJigsawServer();
        RealmsCatalog catalog = server.getRealmsCatalog();

        if (catalog != null) {
            ResourceReference realmRef = catalog.loadRealm("WebUser");
            if (realmRef != null) {
                AuthRealm realm;
                try {
                    realm = (AuthRealm) realmRef.lock();
                    try {
                        // A MultipleLockException during removal is only logged and the method
                        // goes on to create the new user, so the old user can remain in the realm
                        // alongside the new one.
                        realm.unregisterUser(oldName);
                    } catch (MultipleLockException ire) {
                        OTPUtils.Log("Invalid user " + oldName + ", unable to remove from WebUser realm.", 2);
                    }
                    try {
                        AuthUser newUser = new AuthUser();
                        // The user is registered with no default attributes, then loaded back
                        // through the realm so that its password is set on the registered instance
                        // under a lock.
                        realm.registerResource(newName, newUser, null);
                        ResourceReference userRef = realm.loadUser(newName);
                        if (userRef != null) {
                            try {
                                newUser = (AuthUser)userRef.lock();
                                newUser.setPassword(password);
                                OTPUtils.Log("WebViewer name changed.", 0);
                                bUpdatedWebViewer = true;
                            } catch (InvalidResourceException ire) {
                                OTPUtils.Log("Create user " + newName + " failed, invalid user in WebUser realm.", 2);
                            } finally {
                                userRef.unlock();
                            }
                        }
                        else {
                            OTPUtils.Log("Create user " + newName + " failed, user not found in WebUser realm.", 2);
                        }
                    } catch (Exception ire) {
                        OTPUtils.Log("Unable to create user " + newName + " in WebUser realm.", 2);
                    }
                    // The realm is saved whether or not the new user was created, so a completed
                    // removal of oldName persists even when the method returns false.
                    realm.save();
                } catch (InvalidResourceException ire) {
                    OTPUtils.Log("Invalid realm WebUser, unable to change user.", 2);
                } finally {
                    realmRef.unlock();
                }
            }
            else {
                OTPUtils.Log("Missing realm WebUser, unable to change user.", 2);
            }
            // As in the other change methods, the catalog save and the server checkpoint run
            // whenever a catalog exists.
            catalog.save();
            server.checkpoint();
        } else {
            OTPUtils.Log("No catalog for http server!  Unable to change user.", 2);
        }
        return bUpdatedWebViewer;
    }

}
