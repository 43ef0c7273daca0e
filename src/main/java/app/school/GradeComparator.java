/*
 * Orders student JSON objects by grade position, then by _gi, then by class number, then by full
 * name using the collator.
 */
package app.school;

import java.text.Collator;
import java.util.Comparator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class GradeComparator implements Comparator {

  public final LinkedHashMap gradeOrder;
  public final Collator collator;
    @Override
    public int compare(Object first, Object second) {
      JSONObject s1 = (JSONObject) first;
      JSONObject s2 = (JSONObject) second;
      String g1 = s1.optString("_exportGrade", "");
      String g2 = s2.optString("_exportGrade", "");
      Integer o1 = (Integer) gradeOrder.get(g1);
      Integer o2 = (Integer) gradeOrder.get(g2);
      // The grade position comes from gradeOrder keyed by _exportGrade; when the grade is missing
      // from the map, _gi is used, and it is 0 if absent.
      int gi1 = o1 != null ? o1 : s1.optInt("_gi");
      int gi2 = o2 != null ? o2 : s2.optInt("_gi");
      int d = Integer.compare(gi1, gi2);
      if (d != 0) return d;
      // Breaks ties between students whose grade positions are equal.
      d = Integer.compare(s1.optInt("_gi"), s2.optInt("_gi"));
      if (d != 0) return d;
      String cn1 = FieldReader.first(s1, "classNo", "classNumber");
      String cn2 = FieldReader.first(s2, "classNo", "classNumber");
      // Compared as numbers only when both are 1 to 8 digits, so "9" sorts before "10"; otherwise
      // a plain string compare puts "10" before "9".
      d = cn1.matches("[0-9]{1,8}") && cn2.matches("[0-9]{1,8}") ? Integer.compare(Integer.parseInt(cn1), Integer.parseInt(cn2)) : cn1.compareTo(cn2);
      if (d != 0) return d;
      String n1 = StudentJson.fullName(s1);
      String n2 = StudentJson.fullName(s2);
      // The collator gives a locale-aware name order instead of raw char comparison.
      return collator.compare(n1, n2);
    }

  public GradeComparator(LinkedHashMap gradeOrder, Collator collator) {
    this.gradeOrder = gradeOrder;
    this.collator = collator;
  }

}
