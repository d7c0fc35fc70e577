package com.dalbetec.otserver;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.utils.OTPUtils;
import java.util.Enumeration;
import java.util.Hashtable;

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
 * Holds Jigsaw server settings (the realm passwords and the login filters on the "Dalbetec" and
 * "Calendar" directories) and mirrors them into fDBAccess. Each Store* method writes the database
 * only after the server change succeeds, so a failed change leaves the stored value as it was.
 */
public class OTPServer extends Thread {
    private OTPLocalDB fDBAccess = null;

    /**
     * Sets the password of user "Admin" in two realms, "Admin" and "admin". Returns true only when
     * both updates succeed. The catalog is still saved and the server checkpointed when only one
     * of them succeeds.
     */
    public boolean ChangeJigsawPasswords(String serverAdmin) {
        boolean bUpdatedAdminUpper = false;
        boolean bUpdatedAdminLower = false;
        httpd server = GetJigsawServer();
        RealmsCatalog catalog = server.getRealmsCatalog();
        if (catalog != null) {
            // Realm names are case sensitive here, so "Admin" and "admin" are looked up as two
            // separate realms.
            ResourceReference realmRef = catalog.loadRealm("Admin");
            if (realmRef != null) {
                try {
                    AuthRealm realm = (AuthRealm)realmRef.lock();
                    ResourceReference userRef = realm.loadUser("Admin");
                    if (userRef != null) {

                        try {
                            AuthUser user = (AuthUser) userRef.lock();
                            user.setPassword(serverAdmin);
                            OTPUtils.Log("Server password updated for Admin.", 0);
                            bUpdatedAdminUpper = true;
                        } catch (InvalidResourceException ex) {
                            OTPUtils.Log("Invalid user Admin in realm Admin, unable to update password.", 2);
                        } finally {
                            // The user lock is released in finally, so an invalid user never
                            // leaves its reference locked before the realm is saved.
                            userRef.unlock();
                        }
                    } else {
                        OTPUtils.Log("Missing user Admin, unable to update password.", 2);
                    }
                    // The realm is saved even when the user is missing or invalid, so a save
                    // happens on every path that got the realm lock.
                    realm.save();
               } catch (InvalidResourceException ex) {
                   OTPUtils.Log("Invalid realm Admin, unable to update password.", 2);
               } finally {
                   realmRef.unlock();
               }
            } else {
                OTPUtils.Log("Missing realm Admin, unable to update password.", 2);
            }
            realmRef = catalog.loadRealm("admin");
            if (realmRef != null) {
                try {
                    AuthRealm realm = (AuthRealm)realmRef.lock();
                    // In the lower-case realm the user is still looked up as "Admin". Only the
                    // realm name differs between the two blocks.
                    ResourceReference userRef = realm.loadUser("Admin");
                    if (userRef != null) {
                        try {
                            AuthUser user = (AuthUser) userRef.lock();
                            user.setPassword(serverAdmin);
                            OTPUtils.Log("Server password updated for admin.", 0);
                            bUpdatedAdminLower = true;
                        } catch (InvalidResourceException ex) {
                           OTPUtils.Log("Invalid user admin, unable to update password.", 2);
                        } finally {
                            userRef.unlock();
                        }
                    } else {
                        OTPUtils.Log("Missing user Admin in realm admin, unable to update password.", 2);
                    }
                    realm.save();
                } catch (InvalidResourceException ex) {
                    OTPUtils.Log("Invalid realm admin, unable to update password.", 2);
               } finally {
                    realmRef.unlock();
                }
            } else {
                OTPUtils.Log("Missing realm admin, unable to update password.", 2);
            }
            // The catalog is saved and the server checkpointed only after both realms have been
            // handled and unlocked.
            catalog.save();
            server.checkpoint();
        } else {
            OTPUtils.Log("No catalog for http server!  Unable to update passwords.", 2);
        }
        if (bUpdatedAdminUpper && bUpdatedAdminLower)
            return true;
        else
            return false;
    }

    /**
     * Returns whether the "Dalbetec" directory has a GenericAuthFilter frame. The default is true, so
     * any lookup failure or exception reports that login is required. Only a found directory with
     * no such filter returns false.
     */
    public boolean GetServerIsLoginRequired() {
            boolean retVal = true;
            httpd server = GetJigsawServer();
            FramedResource root = server.getRoot();
            if (root != null) {
		try {
                    LookupState lookup = new LookupState("Dalbetec");
                    LookupResult result = new LookupResult(null);
                    if (root.lookup(lookup, result)) {
			ResourceReference rr = result.getTarget();
			if (rr != null) {
                            try {
                                Resource dalbetec = rr.lock();
                                // The filter class is looked up by name and passed to getFrame,
                                // which returns the frame of that class or null.
                                Class dalbetecFilter = Class.forName("org.w3c.jigsaw.auth.GenericAuthFilter");
                                GenericAuthFilter filter = (GenericAuthFilter)dalbetec.getFrame(dalbetecFilter);
                                if (filter == null) {
                                    retVal = false;
                                }
                            } catch (InvalidResourceException ire) {
                                OTPUtils.Log("Exception: Invalid directory resource, unable to retrieve login requirement.", 2);
                            } catch (Exception e) {
                                OTPUtils.Log("Edit Passwords Exception: " + e.toString() + ", unable to retrieve login requirement.", 2);
                            } catch (Error e) {
                                OTPUtils.Log("Edit Passwords Error: " + e.toString() + ", unable to retrieve login requirement.", 2);
                            } finally {
                                rr.unlock();
                            }
			} else {
                            OTPUtils.Log("Lookup of directory failed, no result target, unable to retrieve login requirement.", 2);
                        }

                    } else {
                        OTPUtils.Log("Lookup of directory failed, unable to retrieve login requirement.", 2);
                    }
		} catch (ProtocolException pe) {
                    OTPUtils.Log("Protocol exception: " + pe.toString() + ". Lookup of directory failed, unable to retrieve login requirement.", 2);
            	}
            } else {
                OTPUtils.Log("No root resource on server! Lookup of directory failed, unable to retrieve login requirement.", 2);
        }
        return retVal;
    }

    /**
     * Writes the flag to the database only when the server change reports success.
     */
    public boolean StoreServerIsLoginRequired(boolean On) {
        if (SetServerIsLoginRequired(On)) {
            fDBAccess.SetLoginRequired(On);
            return true;
        } else
            return false;
    }

    /**
     * Adds a GenericAuthFilter restricted to realm "Admin" to the "Dalbetec" directory, or removes
     * it. The server is checkpointed on every path, including failures.
     */
    public boolean SetServerIsLoginRequired(boolean On) {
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
                            try {
                                Resource dalbetec = rr.lock();
                                Class dalbetecFilter = Class.forName("org.w3c.jigsaw.auth.GenericAuthFilter");
                                GenericAuthFilter filter = (GenericAuthFilter)dalbetec.getFrame(dalbetecFilter);
				// When turning login on and a filter already exists, nothing is changed and the
				// call counts as a success.
				if (On) {
                                    if (filter == null) {
                                        try {
                                            filter = (GenericAuthFilter) Class.forName("org.w3c.jigsaw.auth.GenericAuthFilter").newInstance();
                                        } catch (Exception ex) {
                                            OTPUtils.Log("Exception: Cannot create authorization filter resource, cannot change login requirement.", 2);
                                        }
                                        // This point is reached even if creating the filter
                                        // failed. In that case filter is null and the calls below
                                        // throw, which the outer catch logs, so retVal stays
                                        // false.
                                        Hashtable<String, String> defs = new Hashtable<String, String>(3);
                                        // Supply an identifier to the newly created frame
                                        defs.put("identifier", "frame-1");
                                        ((FramedResource)dalbetec).registerFrame(filter, defs);
                                        // The directory is marked modified after registerFrame so
                                        // the new frame is kept when the server checkpoints.
                                        dalbetec.markModified();
					// An authentication filter has been created.
					// Configure the authentication filter by using the lookupAttribute / setValue methods.
					// An example of attribute name is "realm"
                                        int nIndex = filter.lookupAttribute("realm");
					// A negative index means the filter has no "realm" attribute. The frame stays
					// registered but retVal stays false.
					if (nIndex >= 0) {
					// Found the realm restriction
                                            sValue = "Admin";
					// Valid values are those returned by: realmsCatalog.enumerateRealms() !!!
                                            filter.setValue(nIndex, sValue);
                                            filter.markModified();
                                            retVal = true;
                                            OTPUtils.Log("Server login requirement activated.", 0);
					} else {
                                            String sErr = "Error: No GenericAuthFilter Realm attribute found, cannot change login requirement.";
                                            OTPUtils.Log(sErr, 2);
					}
				} else {
                                    OTPUtils.Log("Login already required.", 0);
                                    retVal = true;
				}
			} else {
				// Removing an absent filter leaves retVal false, so
				// StoreServerIsLoginRequired(false) does not update the database when login was
				// already off. The "removed" message is logged either way.
				if (filter != null) {
					// The frame is unregistered and the directory marked modified before the
					// filter is deleted.
					dalbetec.unregisterFrame(filter);
					dalbetec.markModified();
					filter.delete();
                                        retVal = true;
				}
                                OTPUtils.Log("Server login requirement removed.", 0);
                            }
                        } catch (InvalidResourceException ire) {
                            OTPUtils.Log("Exception: Invalid directory resource, cannot change login requirement.", 2);
                        } catch (Exception e) {
                            OTPUtils.Log("Exception: " + e.toString() + ". Cannot change login requirement.", 2);
                        } catch (Error e) {
                            OTPUtils.Log("Error: " + e.toString() + ". Cannot change login requirement.", 2);
                        } finally {
                            rr.unlock();
                        }
                    } else {
                        OTPUtils.Log("Lookup of directory failed, no result target.  Cannot change login requirement.", 2);
		    }
                } else {
                    OTPUtils.Log("Lookup of directory failed, cannot change login requirement.", 2);
		}
            } catch (ProtocolException pe) {
                OTPUtils.Log("Protocol exception: " + pe.toString() + ". Lookup of directory failed, cannot change login requirement.", 2);
            }
        } else {
            OTPUtils.Log("No root resource on server! Lookup of directory failed, cannot change login requirement.", 2);
        }
        server.checkpoint();
        return retVal;
    }

    /**
     * Stores both the new name and the password, because ChangeWebViewerName recreates the user
     * with that password.
     */
    public boolean StoreWebViewerName(String oldname, String newname, String password) {
        if (ChangeWebViewerName(oldname, newname, password)) {
            fDBAccess.SetViewerName(newname);
            fDBAccess.SetViewerPassword(password);
            return true;
        } else
            return false;
    }

    public boolean StoreWebViewerPassword(String name, String password) {
        if (ChangeWebViewerPassword(name, password)) {
            fDBAccess.SetViewerPassword(password);
            return true;
        } else
            return false;
    }

    public boolean StoreWebViewerIsLoginRequired(boolean On) {
        if (SetWebViewerIsLoginRequired(On)) {
            fDBAccess.SetViewerLoginRequired(On);
            return true;
        } else
            return false;
    }

    /**
     * Returns the name of the first user listed in realm "WebUser", or "" when the realm, the
     * catalog or any user is missing. Any other users are ignored.
     */
    public String GetWebViewerUserName() {
        String sName = "";
        httpd server = GetJigsawServer();
        RealmsCatalog catalog = server.getRealmsCatalog();
        if (catalog != null) {
            ResourceReference realmRef = catalog.loadRealm("WebUser");
            if (realmRef != null) {
                try {
                    AuthRealm realm = (AuthRealm)realmRef.lock();
                    Enumeration names = realm.enumerateUserNames();
                    String userName = null;
                    ResourceReference userRef = null;
                    // An empty realm has no user to load
                    if (names.hasMoreElements()) {
                        userName = (String)names.nextElement();
                        userRef = realm.loadUser(userName);
                    }
                    if (userRef != null) {
                        try {
                            AuthUser user = (AuthUser) userRef.lock();
                            sName = user.getName();
                        } catch (InvalidResourceException ex) {
                            OTPUtils.Log("Invalid user " + userName + ", unable to retrieve.", 2);
                        } finally {
                            userRef.unlock();
                        }
                    } else {
                        OTPUtils.Log("No users in WebUser..", 2);
                    }
                } catch (InvalidResourceException ex) {
                    OTPUtils.Log("Invalid realm WebUser, unable to retrieve user name.", 2);
               } finally {
                   realmRef.unlock();
                }
            } else {
                OTPUtils.Log("Missing realm WebUser, unable to retrieve user name.", 2);
            }
        } else {
            OTPUtils.Log("No catalog for http server!  Unable to access user name.", 2);
        }
        return sName;
    }

    /**
     * Returns "" on any failure, so a caller cannot tell a missing user from an empty password.
     */
    public String GetWebViewerPassword(String userName) {
        String sPassword = "";
        httpd server = GetJigsawServer();
        RealmsCatalog catalog = server.getRealmsCatalog();
        if (catalog != null) {
            ResourceReference realmRef = catalog.loadRealm("WebUser");
            if (realmRef != null) {
                try {
                    AuthRealm realm = (AuthRealm)realmRef.lock();
                    ResourceReference userRef = realm.loadUser(userName);
                    if (userRef != null) {
                        try {
                            AuthUser user = (AuthUser) userRef.lock();
                            sPassword = user.getPassword();
                        } catch (InvalidResourceException ex) {
                            OTPUtils.Log("Invalid user " + userName + ", unable to retrieve password.", 2);
                        } finally {
                            userRef.unlock();
                        }
                    } else {
                        OTPUtils.Log("Missing user " + userName + ", unable to retrieve password.", 2);
                    }
               } catch (InvalidResourceException ex) {
                   OTPUtils.Log("Invalid realm WebUser, unable to retrieve password.", 2);
              } finally {
                   realmRef.unlock();
                }
            } else {
                OTPUtils.Log("Missing realm WebUser, unable to retrieve password.", 2);
            }
        } else {
            OTPUtils.Log("No catalog for http server!  Unable to access passwords.", 2);
        }
        return sPassword;
    }

    /**
     * Changes the password of one user in "WebUser". The realm and catalog are saved and the
     * server checkpointed even when the user is missing.
     */
    public boolean ChangeWebViewerPassword(String name, String password) {
        boolean bUpdatedWebViewer = false;
        httpd server = GetJigsawServer();
        RealmsCatalog catalog = server.getRealmsCatalog();
        if (catalog != null) {
            ResourceReference realmRef = catalog.loadRealm("WebUser");
            if (realmRef != null) {
                try {
                    AuthRealm realm = (AuthRealm)realmRef.lock();
                    ResourceReference userRef = realm.loadUser(name);
                    if (userRef != null) {
                        try {
                            AuthUser user = (AuthUser) userRef.lock();
                            user.setPassword(password);
                            OTPUtils.Log("WebViewer password updated.", 0);
                            bUpdatedWebViewer = true;
                        } catch (InvalidResourceException ex) {
                            OTPUtils.Log("Invalid user " + name + ", unable to update password.", 2);
                        } finally {
                            userRef.unlock();
                        }
                    } else {
                        OTPUtils.Log("Missing user " + name + ", unable to update password.", 2);
                    }
                    realm.save();
               } catch (InvalidResourceException ex) {
                   OTPUtils.Log("Invalid realm WebUser, unable to update password.", 2);
              } finally {
                   realmRef.unlock();
               }
            } else {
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
     * Renames by unregistering oldName and registering a new AuthUser under newName with the given
     * password. If unregistering fails, the new user is still created, so the realm can end up
     * holding both names. If creating the user fails, the old user is already gone.
     */
    public boolean ChangeWebViewerName(String oldName, String newName, String password) {
        boolean bUpdatedWebViewer = false;
        httpd server = GetJigsawServer();
        RealmsCatalog catalog = server.getRealmsCatalog();
        if (catalog != null) {
            ResourceReference realmRef = catalog.loadRealm("WebUser");
            if (realmRef != null) {
                try {
                    AuthRealm realm = (AuthRealm)realmRef.lock();

                    try {
                        // MultipleLockException is only logged. Execution carries on to create the
                        // new user.
                        realm.unregisterUser(oldName);
                    } catch (MultipleLockException ex) {
                        OTPUtils.Log("Invalid user " + oldName + ", unable to remove from WebUser realm.", 2);
                    }
                    try {
                        AuthUser newUser = new AuthUser();
                        // The resource handed to registerResource is then reloaded by name. The
                        // password is set on the locked reference, not on the instance created
                        // here.
                        realm.registerResource(newName, newUser, null);

                        ResourceReference userRef = realm.loadUser(newName);
                        if (userRef != null) {
                            try {
                                newUser = (AuthUser) userRef.lock();
                                newUser.setPassword(password);
                                OTPUtils.Log("WebViewer name changed.", 0);
                                bUpdatedWebViewer = true;
                            } catch (InvalidResourceException ire) {
                                OTPUtils.Log("Create user " + newName + " failed, invalid user in WebUser realm.", 2);
                            } finally {
                                userRef.unlock();
                            }
                        } else {
                            OTPUtils.Log("Create user " + newName + " failed, user not found in WebUser realm.", 2);
                        }
                    } catch (Exception e) {
                        OTPUtils.Log("Unable to create user " + newName + " in WebUser realm.", 2);
                    }
                    realm.save();
                } catch (InvalidResourceException ex) {
                    OTPUtils.Log("Invalid realm WebUser, unable to change user.", 2);
                } finally {
                    realmRef.unlock();
                }
            } else {
                OTPUtils.Log("Missing realm WebUser, unable to change user.", 2);
            }
            catalog.save();
            server.checkpoint();
        } else {
            OTPUtils.Log("No catalog for http server!  Unable to change user.", 2);
        }
        return bUpdatedWebViewer;
    }

    /**
     * Same check as GetServerIsLoginRequired, but for the "Calendar" directory. Every failure
     * reports true.
     */
    public boolean GetWebViewerIsLoginRequired() {
        boolean retVal = true;
        httpd server = GetJigsawServer();
        FramedResource root = server.getRoot();
        if (root != null) {
            try {
                LookupState lookup = new LookupState("Calendar");
                LookupResult result = new LookupResult(null);
                if (root.lookup(lookup, result)) {
                    ResourceReference rr = result.getTarget();
                    if (rr != null) {
                        try {
                            Resource calendar = rr.lock();
                            Class calFilter = Class.forName("org.w3c.jigsaw.auth.GenericAuthFilter");
                            GenericAuthFilter filter = (GenericAuthFilter)calendar.getFrame(calFilter);
                            if (filter == null) {
                                retVal = false;
                            }
                        } catch (InvalidResourceException ire) {
                            OTPUtils.Log("Exception: Invalid Calendar directory resource, unable to retrieve login requirement.", 2);
                        } catch (Exception e) {
                            OTPUtils.Log("WebViewer settings Exception: " + e.toString() + ", unable to retrieve login requirement.", 2);
                        } catch (Error e) {
                            OTPUtils.Log("WebViewer settings Error: " + e.toString() + ", unable to retrieve login requirement.", 2);
                        } finally {
                            rr.unlock();
                        }
                    } else {
                        OTPUtils.Log("Lookup of Calendar directory failed, no result target, unable to retrieve login requirement.", 2);
                    }
                } else {
                    OTPUtils.Log("Lookup of Calendar directory failed, unable to retrieve login requirement.", 2);
                }
            } catch (ProtocolException pe) {
                OTPUtils.Log("Protocol exception: " + pe.toString() + ". Lookup of Calendar directory failed, unable to retrieve login requirement.", 2);
            }
        } else {
            OTPUtils.Log("No root resource on server! Lookup of Calendar directory failed, unable to retrieve login requirement.", 2);
        }
        return retVal;
    }
}
