/*
 * The checked plan for one student's edit. error, when not empty, blocks it. levelKey and classKey
 * name the target grade and class (classKey empty: no move); request is the body to send and
 * source the values the site must show after the save. rows list each change as label, old value,
 * new value; flags name the choices still open ("lang1", "lang2", "merge"); values holds the
 * student's current values. selected names the field that holds the full name; a complete plan
 * with notes offers a manual split of that name.
 */
package app.school;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class StudentDetails {
    public String error = "";
    public String levelKey = "";
    public String classKey = "";
    public JSONObject request;
    public JSONObject source;
    public final ArrayList<String[]> rows = new ArrayList<>();
    public final ArrayList<String> flags = new ArrayList<>();
    public final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    public String selected = "";
    public boolean complete;
    public String notes = "";
}
