/*
 * Mutable holder for one student: grade, code, name, class number, extra fields, raw JSON and
 * details, plus a selection flag that starts false.
 */
package app.school;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class StudentRecord {
  public String grade;
  public String code;
  public String name;
  public String classNo;
  public LinkedHashMap fields;
  public JSONObject json;
  public StudentDetails details;
  public boolean selected = false;
}
