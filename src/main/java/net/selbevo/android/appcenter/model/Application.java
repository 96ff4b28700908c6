/*
 * Describes one application entry: its ID, name, label, type, path, icon URL and sort order, plus
 * a list of AppParameter values. The string constants give the key names for those fields, and the
 * getters and setters only store and return the fields. The parameter list belongs to the instance
 * and changes through DeleteAppParameters and AddAppParameter, or through the live list that
 * GetAppParameters returns.
 */
package net.selbevo.android.appcenter.model;

import java.util.ArrayList;
import java.util.List;

public class Application {

    public static final String COLLECTION_NAME = "apps";
    public static final String ID_NAME = "Id";
    public static final String NAME_NAME = "Name";
    public static final String LABEL_NAME = "Label";
    public static final String TYPE_NAME = "Type";
    public static final String PATH_NAME = "Url";
    public static final String ICON_NAME = "Icon";
    public static final String ORDER_NAME = "Order";

    private String applicationID;
    private String name;
    private String label;
    private String type;
    private String path;
    private String iconURL;
    private Integer order;
    /**
     * Starts empty rather than null, so the lookup loop and clear work on a newly built object.
     */
    private List<AppParameter> appParameters = new ArrayList<AppParameter>();

    public Application()
    {
        super();
    }

    public Application(String applicationID) {
        this.applicationID = applicationID;
    }

    public String GetApplicationID() {
        return applicationID;
    }

    public String GetName() {
        return name;
    }

    public String GetLabel() {
        return label;
    }

    public String GetType() {
        return type;
    }

    public String GetPath() {
        return path;
    }

    public String GetIconURL() {
        return iconURL;
    }

    public Integer GetOrder() {
        return order;
    }

    public List<AppParameter> GetAppParameters() {
        return appParameters;
    }

    /**
     * Scans every parameter and keeps overwriting the result, so with duplicate names the last
     * match wins, and with no match it returns an empty string. Example: for [LocNum=5, LocNum=7],
     * asking for LocNum gives 7. A parameter whose name is null throws NullPointerException at the
     * equals call.
     */
    public String GetAppParameterValueByName(String appParameterName) {
        String appParameterValue = "";
        for (int i = 0; i < appParameters.size(); i++){
            AppParameter appParameter = appParameters.get(i);
            if (appParameter.GetName().equals(appParameterName)){
                appParameterValue = appParameter.GetValue();}
        }
        return appParameterValue;
    }

    public void SetApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    public void SetName(String name) {
        this.name = name;
    }

    public void SetLabel(String label) {
        this.label = label;
    }

    public void SetType(String type) {
        this.type = type;
    }

    public void SetPath(String path) {
        this.path = path;
    }

    public void SetIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public void SetOrder(Integer order) {
        this.order = order;
    }

    public void DeleteAppParameters() {
        appParameters.clear();
    }

    public void AddAppParameter(AppParameter appParameter) {
        appParameters.add(appParameter);
    }
}
