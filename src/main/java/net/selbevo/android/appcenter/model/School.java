/*
 * Holds a school's ID and the list of Application entries shown for it, plus constants for the
 * school service routes and the key names of school details. Only the ID and the applications are
 * stored as fields; the other keys name data this class does not keep. The application list
 * belongs to the instance and changes through DeleteApplications and AddApplication, or through
 * the live list that GetApplications returns.
 */
package net.selbevo.android.appcenter.model;

import java.util.ArrayList;
import java.util.List;

public class School {

    // schools route
    public static final String SERVICE_ROUTE_ALL = "/schools";
    /**
     * These routes carry %@ placeholders for a search value, a group code or a school ID; this
     * class does not fill them.
     */
    public static final String SERVICE_ROUTE_BYQUERY = "/schools/search/?value=%@&isMobile=true&details=true";
    public static final String SERVICE_ROUTE_BYGROUP = "/schools/groups/%@";
    public static final String SERVICE_ROUTE_BYSCHOOL = "/schools/%@/?details=true&isMobile=true";


    /**
     * ID_NAME and PHONE_NUMBER_NAME hold the same key string, so the two keys cannot be told apart
     * by value alone.
     */
    public static final String ID_NAME = "number";
    public static final String NAME_NAME = "name";
    public static final String LOGONAME = "logo";
    public static final String IMAGENAME = "imageName";
    public static final String GRADES_NAME = "grades";
    public static final String HOURS_NAME = "hours";
    public static final String MASCOT_NAME = "mascot";
    public static final String SMA_COLOR_NAME = "bannerColor";
    public static final String SCHOOLCOLORS_NAME = "schoolColors";
    public static final String HASUNIFORMS_NAME = "hasUniforms";

    public static final String PRINCIPAL_NAME = "principalName";
    public static final String ISCHARTER_NAME = "isCharter";

    public static final String TOTALENROLLMENT_NAME = "totalEnrollment";
    public static final String VOTINGDISTRICT_NAME = "votingDistrict";
    public static final String POLICEREGION_NAME = "policeRegion";
    public static final String GROUPCODE_NAME = "schoolGroupCode";
    public static final String TYPECODE_NAME = "schoolTypeCode";

    public static final String FEEDERPATTERN_NAME = "feederPattern";
    public static final String ISOPEN_NAME = "isOpen";

    public static final String MAINTCENTER_NAME = "maintCenter";
    public static final String BOARDMEMBER_NAME = "boardMember";

    public static final String REGION_NAME = "region";
    public static final String REGION_CODE_NAME = "code";

    public static final String MESSAGEBOARD_NAME = "messageBoard";
    public static final String EMAIL_NAME = "eMail";
    public static final String WEB_NAME = "web";

    public static final String PHONENAME_NAME = "phones";
    public static final String PHONE_NUMBER_NAME = "number";
    public static final String MAINPHONE_NAME = "main";
    public static final String FAX_NAME = "fax";

    public static final String ADDRESS_NAME = "address";
    public static final String ADDRESS_LINE1_NAME = "line1";
    public static final String ADDRESS_CITY_NAME = "city";
    public static final String ADDRESS_STATE_NAME = "state";
    public static final String ADDRESS_ZIP_NAME = "zipCode";

    // private variables
    private String schoolID;

    /**
     * Starts empty and is never replaced, so GetApplications never returns null.
     */
    private List<Application> applications = new ArrayList<Application>();

    public School()
    {
        super();
    }

    public School(String schoolID) {
        this.schoolID = schoolID;
    }

    public String getSchoolID() {
        return schoolID;}

    public void setSchoolID(String schoolID) {
        this.schoolID = schoolID;
    }

    public List<Application> GetApplications() {
        return applications;
    }

    /**
     * Despite its name, appID is a list position, not an Application ID: 2 returns the third entry
     * added. An index outside 0..size-1 throws IndexOutOfBoundsException, and a null appID throws
     * when it is unboxed.
     */
    public Application GetApplicationByID(Integer appID) {
        return applications.get(appID);
    }

    public void DeleteApplications() {
        applications.clear();
    }

    public void AddApplication(Application application) {
        applications.add(application);
    }
}
