/*
 * Holds one named string parameter of an application, with a numeric ID; Application keeps a list
 * of these and looks up their values by name.
 */
package net.selbevo.android.appcenter.model;

public class AppParameter {

    /**
     * String keys for the parameter collection and for two parameter names; nothing in this class
     * reads them.
     */
    public static final String APP_PARAMS_COLLECTION_NAME = "Parameters";
    public static final String LOCNUMPARAM_NAME = "LocNum";
    public static final String LOCSHORTNAMEPARAM_NAME = "LocShortName";

    private int appParameterID;
    private String name;
    private String paramValue;

    public AppParameter()
    {
        super();
    }

    public AppParameter(int appParameterID) {
        this.appParameterID = appParameterID;
    }

    public int GetAppParameterID() {
        return appParameterID;
    }

    public String GetName() {
        return name;
    }

    public String GetValue() {
        return paramValue;
    }

    public void SetAppParameterID(int appParameterID) {
        this.appParameterID = appParameterID;
    }

    public void SetName(String name) {
        this.name = name;
    }

    public void SetValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
