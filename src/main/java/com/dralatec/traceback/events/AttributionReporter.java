package com.dralatec.traceback.events;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adjust.sdk.ActivityHandler;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads Adjust's current attribution on the main thread and sends it once as a single joined
 * string. It retries every 5 seconds until the attribution appears, or stops once reading it
 * fails.
 */
public final class AttributionReporter {
   /**
    * seedA and seedB are updated as parts are appended; their values never change which text is
    * built.
    */
   static int seedA = 0;
   static int seedB = 1;
   static boolean reportEnabled = true;

   /**
    * Safe to call from any thread. The work is posted to the main looper, so it runs after the
    * caller returns.
    */
   public static void scheduleReport()

   {
      new Handler(Looper.getMainLooper()).post(new Runnable() {

         @Override
         public void run() {
            try {
               // Null covers two cases: the attribution is not set yet, or reflection failed. In
               // the second case reportEnabled is now false, so the check below stops retrying.
               AdjustAttribution att = fetchAttribution();
               if (att != null) {
                  List<String> stringList = new ArrayList<String>();

                  // joins the attribution parts that pass the check, separated by a delimiter
                  String attStr = "";
                  // A part is appended only when isKnown returns true for it. If network is
                  // skipped but campaign is kept, the result starts with the delimiter.
                  if (DeviceInfoCollector.isKnown(att.network)) {
                     seedB = (seedA + 59) % 128;
                     switch (seedB % 2) {
                        case 0: {
                           attStr = "" + att.network;
                           break;
                        }
                        default:
                           attStr = "" + att.network;
                     }
                  }
                  if (DeviceInfoCollector.isKnown(att.campaign)) {
                     attStr += new String(new byte[]{47}, 0).intern() + att.campaign;
                     seedA = (seedB + 113) % 128; if (seedA % 2 != 0){}
                  }
                  if (DeviceInfoCollector.isKnown(att.adgroup)) {
                     attStr += new String(new byte[]{47}, 0).intern() + att.adgroup;
                  }
                  // Nothing is sent and no retry is scheduled when no part passed, so an
                  // attribution with no usable parts ends reporting.
                  if (TextUtils.isEmpty(attStr)) {
                     return;
                  }

                  stringList.add(attStr);
                  EventReporter.getInstance().sendStringList(stringList, true);
                  return;
               }

               // Checked under the class lock because fetchAttribution clears the flag under the
               // same lock.
               synchronized (AttributionReporter.class) {
                  if (!reportEnabled) {
                     return;
                  }
               }

               // attribution not available yet, try again later
               new Handler(Looper.getMainLooper()).postDelayed(new ReportRetry(), 5000);
            } catch (Throwable e) {
               // never mind
            }
         }
      });
   }

   /**
    * Takes the first field of type ActivityHandler on Adjust's default instance, then the first
    * AdjustAttribution field inside it. Returns null if either value is unset. Any reflection
    * error disables further retries.
    */
   static AdjustAttribution fetchAttribution() {
      AdjustAttribution att = null;
      try {
         Field activityHandlerField =
                 IntegrationUtils.getFirstFieldOfType(
                         Adjust.getDefaultInstance(), ActivityHandler.class);
         // The fields are not public, so access must be forced before get().
         activityHandlerField.setAccessible(true);
         ActivityHandler activityHandler =
                 (ActivityHandler) activityHandlerField.get(
                         Adjust.getDefaultInstance());
         if (activityHandler != null) {
            Field attributionField =
                    IntegrationUtils.getFirstFieldOfType(
                            activityHandler, AdjustAttribution.class);
            attributionField.setAccessible(true);
            att = (AdjustAttribution) attributionField.get(activityHandler);
         }
      } catch (Throwable e) {
         synchronized (AttributionReporter.class) {
            reportEnabled = false;
         }
         return null;
      }

      return att;
   }

}
