package example;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.lorlato.extensions.android.KiipExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the AIR runtime's part for the Kiip extension, under Robolectric: calls the functions given
 * in -Dcalls ("name,arg,arg;name,arg"; numbers and true/false are passed as such) and prints
 * each status event with its payload.
 */
@RunWith(RobolectricTestRunner.class)
public class KiipExample {

  @Test
  public void run() {
    FREExtension extension = new KiipExtension();
    extension.initialize();
    FREContext context = extension.createContext("");
    context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());

    for (String call : System.getProperty("calls", "ffiIsAndroid").split(";")) {
      String[] parts = call.trim().split(",", -1);
      FREObject[] args = new FREObject[parts.length - 1];
      for (int i = 1; i < parts.length; i++) {
        args[i - 1] = parts[i].matches("true|false") ? FREObject.newObject(Boolean.parseBoolean(parts[i]))
            : parts[i].matches("-?[0-9.]+") ? FREObject.newObject(Double.parseDouble(parts[i]))
            : FREObject.newObject(parts[i]);
      }
      System.out.println("> " + call.trim());
      FREObject result = context.getFunctions().get(parts[0]).call(context, args);
      if (result != null) {
        System.out.println("  returned " + result.getAsBool());
      }
      for (String[] event : context.statusEvents) {
        System.out.println("  " + event[0] + " " + event[1]);
      }
      context.statusEvents.clear();
    }
  }
}
