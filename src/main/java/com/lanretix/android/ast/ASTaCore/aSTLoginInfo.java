package com.lanretix.android.ast.ASTaCore;

import java.io.Serializable;
import java.util.Date;

/**
 * An instance of the class contains information of the login status.
 *
 */
public class aSTLoginInfo implements Serializable {
    /**
     * The state of no initialization
     */
    public final static int NO_INIT = 0;
    /**
     * The state of own user login
     */
    public final static int USER_LOGIN = 1;
    /**
     * The state of AST ID login.
     */
    public final static int ID_LOGIN = 2;
    /**
     * The state of full login.
     */
    public final static int FULL_LOGIN = 3;
    /**
     * The state of neither-existed user login
     */
    public final static int NO_LOGIN = 5;

    /**
     * One of NO_INIT, USER_LOGIN, ID_LOGIN, FULL_LOGIN or NO_LOGIN; the value 4 has no constant.
     * No serialVersionUID is declared, so changing the fields changes the computed one, and
     * instances serialized earlier then fail to deserialize.
     */
    private int LoginState;
    private int serviceType;
    private String rootApplicationPackageName;
    /**
     * The Date reference is stored as given, so later changes to the caller's Date object also
     * show here.
     */
    private Date LoginDate;
    private String name;

    /**
     * The constructor.
     */
    public aSTLoginInfo() {
        // Starts as NO_INIT (0) with service type 0 and all references null, so the getters can
        // return null until the values are set.
        this(0, 0, null, null, null);
    }

    /**
     * Package-private: only code in this package can build a filled-in instance.
     */
    aSTLoginInfo(final int loginState, final int serviceType, final String rootApplicationPackageName, final Date loginDate, final String name) {
        LoginState = loginState;
        this.serviceType = serviceType;
        this.rootApplicationPackageName = rootApplicationPackageName;
        LoginDate = loginDate;
        this.name = name;
    }

    /**
     * Get the state of login.
     *
     * @return A login state
     */
    public int getLoginState() {
        return LoginState;
    }

    /**
     * Set the state of login.
     *
     * @param loginState The state to be set.
     */
    public void setLoginState(int loginState) {
        // No range check is done; any int is stored.
        this.LoginState = loginState;
    }

    /**
     * The package name of the root application
     *
     * @return A package name of the root application.
     */
    public String getRootApplicationPackageName() {
        return rootApplicationPackageName;
    }

    /**
     * Set the package name of the root application
     *
     * @param rootApplicationPackageName The package name to be set.
     */
    public void setRootApplicationPackageName(String rootApplicationPackageName) {
        this.rootApplicationPackageName = rootApplicationPackageName;
    }

    /**
     * Get the login time.
     *
     * @return A login time.
     */
    public Date getLoginDate() {
        return LoginDate;
    }

    /**
     * Set the login time.
     *
     * @param loginDate A login time to be set.
     */
    public void setLoginDate(Date loginDate) {
        LoginDate = loginDate;
    }

    /**
     * Get the name of the user.
     *
     * @return The user name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of the user.
     *
     * @param name The name to be set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The type of the third part service
     *
     * @return The type of the third part service.
     */
    public int getServiceType() {
        return serviceType;
    }

    /**
     * The type of the third part service
     *
     * @param serviceType The type to be set.
     */
    private void setServiceType(int serviceType) {
        // Private, so serviceType can only be set through the constructor or from inside this
        // class.
        this.serviceType = serviceType;
    }
}
