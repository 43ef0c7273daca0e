/*
 * Fetches a byte payload for one subject, term and year through SchoolApiClient, stores it with
 * saveBytes, and returns it.
 */
package app.school;

import com.amintech.demo.MainActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class SchoolBytesLoader implements CallableTask {
   public final MainActivity activity;
   public final CachedBatch source;
   public final String subject;
   public final String term;
   public final int year;

   @Override
   public Object get() throws IOException, InterruptedException, JSONException {
      SchoolApiClient.prepare();
      // The school list comes from the schools array of licenseJson; org.json throws JSONException
      // if that key is missing or is not an array.
      JSONArray schoolsJson = activity.licenseJson.getJSONArray("schools");
      ArrayList schools = CryptoUtils.toStringList(schoolsJson);
      SchoolPanelTask validator = new SchoolPanelTask(activity, 3);
      SchoolApiClient client = new SchoolApiClient(schools, source, validator);
      // The same arguments, including 18, go to both fetchBytes and saveBytes. Saving happens only
      // after a fetch that did not throw, and any exception reaches the caller.
      byte[] data = client.fetchBytes(subject, term, 18, year);
      activity.saveBytes(subject, term, 18, year, data);
      return data;
   }

   public SchoolBytesLoader(MainActivity activity, CachedBatch source, String subject, String term, int year) {
      this.activity = activity;
      this.source = source;
      this.subject = subject;
      this.term = term;
      this.year = year;
   }
}
