/*
 * Holds the signed-in user's identity, token data, names, role and application list;
 * SessionUserDAO reads and saves whole User objects through the login session handler. Token dates
 * arrive as strings, and their setters parse them with DATE_FORMAT into Date fields. The string
 * constants name the keys of the token and claim data. GetApplicationByName and GetApplicationByID
 * look up entries in the application list that belongs to this user.
 */
package net.selbevo.android.appcenter.model;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User {
    public static final String USERNAME_NAME = "userName";
    public static final String TOKEN_NAME = "access_token";
    public static final String TOKEN_TYPE_NAME = "token_type";
    public static final String TOKEN_ISSUE_DATE_NAME = "token_issued";
    public static final String TOKEN_EXPIRE_DATE_NAME = "token_expires";
    public static final String REFRESH_TOKEN_NAME = "refresh_token";
    public static final String EXPIRES_IN_NAME = "expires_in";
    public static final String PRIMARY_USER_TYPE_NAME = "role";
    public static final String CLAIM_NAME = "claims";
    public static final String SURNAME_NAME = "surname";
    public static final String GIVENNAME_NAME = "givenname";
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String userID;
    /**
     * tokenWrapper starts as an empty string and keepLogin as false, but isLogin has no default,
     * so GetIsLogin returns null until SetIsLogin runs.
     */
    private String tokenWrapper = "";
    private Boolean keepLogin = false;
    private Boolean isLogin;
    private String token;
    private String tokenType;
    private Date tokenIssueDate;
    private Date tokenExpireDate;
    private String refreshToken;
    private Integer tokenExpiresIn;
    private String primaryUserType;
    private String surname;
    private String givenname;
    private List<Application> applications = new ArrayList<Application>();

    /**
     * Each User has its own formatter, and it parses in the device's default time zone because
     * none is set. SimpleDateFormat is not thread-safe, so the date setters of one User must not
     * run on several threads at once.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

    public User() {
        super();
    }

    public User(String userID) {
        this.userID = userID;
    }

    public String GetUserID() {
        return userID;
    }

    public String GetTokenWrapper() {
        return tokenWrapper;
    }

    public Boolean GetKeepLogin() {
        return keepLogin;
    }

    public Boolean GetIsLogin() {
        return isLogin;
    }

    public String GetToken() {
        return token;
    }

    public String GetTokenType() {
        return tokenType;
    }

    public Date GetTokenIssueDate() {
        return tokenIssueDate;
    }

    public Date GetTokenExpireDate() {
        return tokenExpireDate;
    }

    public String GetRefreshToken() {
        return refreshToken;
    }

    public Integer GetTokenExpiresIn() {
        return tokenExpiresIn;
    }

    public String GetPrimaryUserType() {
        return primaryUserType;
    }

    public String GetSurname() {
        return surname;
    }

    public String GetGivenname() {
        return givenname;
    }

    public List<Application> GetApplications() {
        return applications;
    }

    /**
     * appID is a list index, not an application ID; values outside 0..size-1 throw
     * IndexOutOfBoundsException.
     */
    public Application GetApplicationByID(Integer appID) {
        return applications.get(appID);
    }

    /**
     * Compares names ignoring case and keeps scanning, so with duplicate names the last match
     * wins; returns null when none match. Example: mail matches an entry named Mail. An entry with
     * a null name throws NullPointerException.
     */
    public Application GetApplicationByName(String appName) {
        Application ret = null;
        for (int i = 0; i < applications.size(); i++){
            Application app = applications.get(i);
            if (app.GetName().equalsIgnoreCase(appName))
                ret = app;
        }
        return ret;
    }

    public void SetUserID(String userID) {
        this.userID = userID;
    }

    public void SetTokenWrapper(String tokenWrapper) {
        this.tokenWrapper = tokenWrapper;
    }

    public void SetKeepLogin(Boolean keepLogin) {
        this.keepLogin = keepLogin;
    }

    public void SetIsLogin(Boolean isLogin) {
        this.isLogin = isLogin;
    }

    public void SetToken(String token) {
        this.token = token;
    }

    public void SetTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void SetTokenIssueDate(String tokenIssueDate) {
        // An empty string leaves the previous date unchanged, and a null argument throws
        // NullPointerException at the isEmpty check. parse reads from the start of the text and
        // ignores anything after the matched pattern. A failed parse is only logged and keeps the
        // old value.
        if (!tokenIssueDate.isEmpty()) {
            try {
                this.tokenIssueDate = dateFormat.parse(tokenIssueDate);
            } catch (Exception e) {
                Log.e(User.class.toString(), "Unable to parse token issue date.");
            }
        }
    }

    public void SetTokenExpireDate(String tokenExpireDate) {
        // Same rules as SetTokenIssueDate: empty input is ignored and a parse failure only logs,
        // so tokenExpireDate can stay null.
        if (!tokenExpireDate.isEmpty()) {
            try {
                this.tokenExpireDate = dateFormat.parse(tokenExpireDate);
            } catch (Exception e) {
                Log.e(User.class.toString(), "Unable to parse token expired date.");
            }
        }
    }

    public void SetRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void SetTokenExpiresIn(Integer tokenExpiresIn) {
        this.tokenExpiresIn = tokenExpiresIn;
    }

    public void SetPrimaryUserType(String primaryUserType) {
        this.primaryUserType = primaryUserType;
    }

    public void SetSurname(String surname) {
        this.surname = surname;
    }

    public void SetGivenname(String givenname) {
        this.givenname = givenname;
    }

    public void DeleteApplications() {
        applications.clear();
    }

    public void AddApplication(Application application) {
        applications.add(application);
    }
}
