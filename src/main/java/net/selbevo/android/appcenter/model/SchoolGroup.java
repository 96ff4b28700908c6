/*
 * Stores only a school group's code as its ID, along with the route for listing all groups and the
 * key names for code, description, sort order and url.
 */
package net.selbevo.android.appcenter.model;

public class SchoolGroup {

    // schools route
    public static final String SERVICE_ROUTE_ALL = "/schools/groups";

    public static final String ID_NAME = "code";
    public static final String DESCRIPTION_NAME = "description";
    public static final String SORT_NAME = "sortOrder";
    public static final String URL_NAME = "url";

    private String schoolGroupID;

    public SchoolGroup()
    {
        super();
    }

    public SchoolGroup(String schoolGroupID) {
        this.schoolGroupID = schoolGroupID;
    }

    public String getSchoolGroupID() {return schoolGroupID;}

    public void setSchoolGroupID(String schoolGroupID) {
        this.schoolGroupID = schoolGroupID;
    }
}
