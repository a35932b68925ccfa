/*
 * Tracks full-screen and banner ads shown by the ads SDK and re-posts their display, click and
 * close events with ad type, placement and SDK version fields. initialize creates the singleton,
 * registers LocalEvent handlers and asks IntegrationUtils to watch the SDK's ad activities and
 * AdView. For full-screen ads, the display handler stores the ad type and an id found by
 * reflection in adType and adId. The click and close handlers read those fields, so they rely on a
 * display event having come first. Banner handlers instead walk up from the event's WebView to its
 * AdView.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;

import com.facebook.ads.AdView;
import com.facebook.ads.BuildConfig;
import com.facebook.ads.InterstitialAdActivity;
import com.facebook.ads.RewardedVideoAdActivity;
import com.facebook.ads.internal.DisplayAdController;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookAdsIntegration {

	static int flowCounter = 0;
	static int flowState = 1;
	private static int baseKey = 110;

	/**
	 * Set once by initialize. Every registered handler reads it, so handlers must not fire before
	 * initialize has run.
	 */
	static FacebookAdsIntegration instance = null;

	/**
	 * Id of the last full-screen ad displayed, or null when the reflective lookup found nothing;
	 * the click and close handlers reuse it.
	 */
	String adId;
	/**
	 * Type of the last full-screen ad displayed; INTERSTITIAL unless the activity was a
	 * RewardedVideoAdActivity.
	 */
	Advertising.AdType adType;


	/**
	 * Calling it more than once does nothing, because the null check keeps handlers from being
	 * registered twice. Each full-screen key joins an event constant with two decoded suffixes;
	 * the banner keys differ only in the second suffix.
	 */
	public static void initialize(){
if(null==instance){
instance=new FacebookAdsIntegration();
LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_DISPLAYED+decodeString(550,(byte)(encodedTable[284]+1),encodedTable[13])+decodeString((short)-encodedTable[264],(byte)(-encodedTable[264] & 240),encodedTable[24]),new LocalEvent(){public final void onEvent(JSONObject eventData, Object[] params){
// Parameter 1 of the displayed event is taken to be the ad activity; a different object would
// throw ClassCastException here.
Activity activity=(Activity)getParam(1, params);
instance.adType=Advertising.AdType.INTERSTITIAL;
String extraKey="";
// An InterstitialAdActivity and a RewardedVideoAdActivity each choose a different intent extra
// key. Any other activity leaves the key empty and the type INTERSTITIAL.
switch(!(activity instanceof InterstitialAdActivity) ? 0 : 1){
case 0:
switch(!(((Object) activity) instanceof RewardedVideoAdActivity) ? 0 : 1){
case 0:
break;
default:
// Any Throwable while choosing the rewarded key leaves the type as INTERSTITIAL and the key as it
// was.
try {
    extraKey =decodeString(145,(byte)-encodedTable[47],encodedTable[279]);
    instance.adType=Advertising.AdType.REWARDED_VIDEO;
    break;
} catch (Throwable t) {
    break;
}
}
break;
default:
byte b=(byte)-encodedTable[268];
extraKey =decodeString(encodedTable[43],b,b);
instance.adType=Advertising.AdType.INTERSTITIAL;
int i=flowCounter+37;
flowState=i%128;
}
// The id is stored on the singleton before posting, so later click and close events for the same
// ad can report it.
instance.adId=instance.findReceiverExtra(activity, extraKey);
LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED,addAdFields(eventData,instance.adType,instance.adId));
}});
          // A click is forwarded only when the incoming data has a click URL; otherwise nothing is
          // posted.
          LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_CLICKED+decodeString(550,(byte)(encodedTable[284]+1),encodedTable[13])+decodeString((short)-encodedTable[264],(byte)(-encodedTable[264] & 240),encodedTable[24]),new LocalEvent(){public final void onEvent(JSONObject eventData, Object[] params){if (eventData.has(LocalEventConsts.EVENT_KEY_CLICK_URL)) {
LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,addAdFields(eventData, FacebookAdsIntegration.instance.adType, FacebookAdsIntegration.instance.adId));}}});
          LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_CLOSED+decodeString(550,(byte)(encodedTable[284]+1),encodedTable[13])+decodeString((short)-encodedTable[264],(byte)(-encodedTable[264] & 240),encodedTable[24]),new LocalEvent(){public final void onEvent(JSONObject eventData, Object[] params){LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED,addAdFields(eventData, FacebookAdsIntegration.instance.adType, FacebookAdsIntegration.instance.adId));}});
// The listener is built from the activity class name, so IntegrationUtils can raise the display,
// click and close events registered above.
IntegrationUtils.setupActivityListener(createEventData(InterstitialAdActivity.class.getName()));
          try {
              // Any Throwable is ignored, for example when the rewarded activity class cannot be
              // loaded, so interstitial tracking set up on the previous line is kept.
              IntegrationUtils.setupActivityListener(createEventData(RewardedVideoAdActivity.class.getName()));
          } catch (Throwable t) {}
// Banner events carry the ad's WebView as parameter 0; the placement comes from the AdView that
// contains it.
LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_DISPLAYED+decodeString(550,(byte)(encodedTable[284]+1),encodedTable[13])+decodeString((short)-encodedTable[169],(byte)(-encodedTable[169] + 2),encodedTable[118]),new LocalEvent(){public final void onEvent(JSONObject eventData, Object[] params){LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED,addAdFields(eventData, Advertising.AdType.BANNER, FacebookAdsIntegration.instance.findPlacementId((WebView)getParam(0, params))));}});
LocalEventManager.register(LocalEventConsts.EVENT_INTERSTITIAL_CLICKED+decodeString(550,(byte)(encodedTable[284]+1),encodedTable[13])+decodeString((short)-encodedTable[169],(byte)(-encodedTable[169] + 2),encodedTable[118]),new LocalEvent(){public final void onEvent(JSONObject eventData, Object[] params){LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,addAdFields(eventData, Advertising.AdType.BANNER, FacebookAdsIntegration.instance.findPlacementId((WebView)getParam(0, params))));}});
          // Banner tracking is keyed on the AdView class name rather than an activity.
          IntegrationUtils.setupViewListeners(createBannerData());
}}


	/**
	 * A JSONException is logged and the partly filled object is still returned, so setup goes on
	 * with fewer keys.
	 */
	private static JSONObject createEventData(String className){
		JSONObject eventData = new JSONObject();
		try {
			eventData.put(decodeString(232,(byte)-encodedTable[268],encodedTable[19]), className);
			eventData.put(decodeString(537,encodedTable[19],encodedTable[19]), decodeString((short)-encodedTable[264],(byte)(-encodedTable[264] & 240),encodedTable[24]));
			eventData.put(decodeString(134,encodedTable[16],encodedTable[129]), decodeString(264,encodedTable[13],(short)(encodedTable[13] | 216)));
		} catch (JSONException e) {
			LogUtils.LogError(decodeString(550,encodedTable[170],encodedTable[43]), decodeString(192,(byte)(encodedTable[383] - 1),(short)-encodedTable[48])+e+decodeString(143,(byte)86,encodedTable[51])+e.getLocalizedMessage());
		}
		return eventData;
	}

	/**
	 * Like createEventData but for AdView, with one more decoded entry and the banner suffix in
	 * place of the full-screen one.
	 */
	private static JSONObject createBannerData(){
          JSONObject eventData = new JSONObject();
          try {
              eventData.put(decodeString(encodedTable[13],(byte)-encodedTable[268],encodedTable[0]), AdView.class.getName());
              eventData.put(decodeString((short)(baseKey << 1),(byte)-encodedTable[268],encodedTable[16]), decodeString(181,encodedTable[6],encodedTable[38]));
              eventData.put(decodeString(537,encodedTable[19],encodedTable[19]), decodeString((short)-encodedTable[169],(byte)(-encodedTable[169] + 2),encodedTable[118]));
              eventData.put(decodeString(134,encodedTable[16],encodedTable[129]), decodeString(264,encodedTable[13],(short)(encodedTable[13] | 216)));
          } catch (JSONException e) {
              LogUtils.LogError(decodeString(550,encodedTable[170],encodedTable[43]), decodeString(192,(byte)(encodedTable[383] - 1),(short)-encodedTable[48])+e+decodeString(143,(byte)86,encodedTable[51])+e.getLocalizedMessage());
          }
          return eventData;
      }


	/**
	 * Adds to and returns the same eventData object the handler received, so the caller's object
	 * is changed. On a JSONException the fields already written stay and the rest are missing.
	 */
	private static JSONObject addAdFields(JSONObject eventData, Advertising.AdType adType, String placementId) {
		try {
			eventData.put(decodeString(492,encodedTable[22],encodedTable[168]), placementId);
			if (adType != null) {
				int i = flowState + 33;
				flowCounter = i % 128;
			}
			// With a null adType, org.json's put with a null value removes the key instead of
			// storing null.
			eventData.put(LocalEventConsts.EVENT_KEY_AD_TYPE, (adType != null) ? adType.getValue() : null);
			eventData.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decodeString(174,(byte)-encodedTable[47],encodedTable[301]));
			eventData.put(LocalEventConsts.EVENT_KEY_IV, decodeString(502,encodedTable[126],encodedTable[46]));
			try {
				// Reads a static String field of the SDK's BuildConfig by reflection. If the field
				// is absent or unreadable, the catch stores a decoded default instead.
				eventData.put(LocalEventConsts.EVENT_KEY_SIV, BuildConfig.class.getDeclaredField(decodeString(encodedTable[0],(byte)(baseKey&176),encodedTable[38])).get(null));
			} catch (Throwable t){
				eventData.put(LocalEventConsts.EVENT_KEY_SIV, decodeString(245,encodedTable[24],encodedTable[46]));
			}
		} catch (JSONException e){
			LogUtils.LogError(decodeString(550,encodedTable[170],encodedTable[43]), decodeString((short)(baseKey-2),(byte)(encodedTable[383] - 1),encodedTable[470])+e.getLocalizedMessage());
			return eventData;
		}
		int i2 = flowCounter + 113;
		flowState = i2 % 128;
		return eventData;
	}

	/**
	 * Returns the AdView's placement id, or a decoded default when no AdView encloses the WebView.
	 */
	private String findPlacementId(WebView webView) {
		View parent = webView;
		int i = flowState + 53;
		flowCounter = i % 128;
		// climb the view hierarchy up to the enclosing AdView
		while (parent != null && !(parent instanceof AdView)) {
			int i2 = flowCounter + 1;
			flowState = i2 % 128;
			parent = (View) parent.getParent();
		}
		if (parent instanceof AdView) {
			int i3 = flowState + 93;
			flowCounter = i3 % 128;
			try {
				// NoSuchMethodError means the linked AdView has no getPlacementId. The catch then
				// searches the AdView's fields reflectively for a matching string.
				return ((AdView) parent).getPlacementId();
			} catch (NoSuchMethodError e) {
				return findNestedString(parent, 0);
			}
		}
		return decodeString(245,encodedTable[24],encodedTable[46]);
	}


	/**
	 * Returns null when no receiver matches, and also on any Exception. This includes a missing
	 * extras bundle and a receivers field that cannot be found, which leaves receivers null.
	 */
	private String findReceiverExtra(Activity activity, String intentExtraKey) {
		try {

			final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);

			// type token used to find the receivers map of LocalBroadcastManager by its generic type
			Type fieldType = new HashMap<BroadcastReceiver, ArrayList<IntentFilter>>(){
			}.getClass().getGenericSuperclass();
			Field[] fields = LocalBroadcastManager.class.getDeclaredFields();
			Field receivers = null;

			for (Field field : fields) {
				// The match is made on type text, not on field name, so any field declared as
				// HashMap<BroadcastReceiver, ArrayList<IntentFilter>> is chosen. The first one in
				// getDeclaredFields order wins.
				if (field.getGenericType().toString().equals(fieldType.toString())) {
					receivers = field;
					break;
				}
			}
			receivers.setAccessible(true);

			Iterator<BroadcastReceiver> it = ((HashMap<BroadcastReceiver, ArrayList<IntentFilter>>) receivers.get(localBroadcastManager)).keySet().iterator();

			int i = flowCounter + 33;
			flowState = i % 128;

			while (it.hasNext()) {
				int i3 = flowCounter + 105;
				flowState = i3 % 128;
				BroadcastReceiver broadcastReceiver = it.next();
				// Only receivers whose class name starts with a decoded prefix are examined.
				if (!broadcastReceiver.getClass().getName().startsWith(decodeString(249,encodedTable[6],encodedTable[118]))) {
					continue;
				}
				// The same extra is read for every receiver. A receiver is skipped when the
				// activity's intent has no string under the key.
				String extra = activity.getIntent().getExtras().getString(intentExtraKey);
				if (extra == null) {
					continue;
				}
				int i4 = flowCounter + 67;
				flowState = i4 % 128;
				// A receiver is taken as the one for this activity when one of its String fields
				// matches the decoded pattern and equals the extra. Its id is then searched for in
				// depth.
				if (extra.equals(findMatchingField(broadcastReceiver, decodeString(89,(byte)24,encodedTable[6])))) {
					int i5 = flowState + 87;
					flowCounter = i5 % 128;
					return findNestedString(broadcastReceiver, 0);
				}
			}
		} catch (Exception e) {
			LogUtils.LogError(decodeString(550,encodedTable[170],encodedTable[43]),decodeString(506,(byte)(encodedTable[383] - 1),encodedTable[43])+e.getLocalizedMessage());
			return null;
		}
		return null;
	}

	/**
	 * Depth-first search over declared fields only, not inherited ones, returning the first
	 * non-null match. Level 4 returns null at once, so from level 0 the objects at levels 0 to 3
	 * are searched.
	 */
	private String findNestedString(Object object, int level) {
		String result = null;


		switch ((level != 4) ? 1 : 0){
			case 0:
				break;
			default:
				Field[] fields = object.getClass().getDeclaredFields();

				for (Field field : fields) {
					String matchedObjectString = null;
					try {
						field.setAccessible(true);
						matchedObjectString = matchString(field.get(object));
						if (matchedObjectString != null) {
							result = matchedObjectString;
						} else if (field.get(object) instanceof WeakReference && ((WeakReference) field.get(object)).get() != null) {
							result = findNestedString(((WeakReference) field.get(object)).get(), level + 1);
						} else if (field.get(object) != null && field.get(object).getClass().getName().startsWith(decodeString(480,encodedTable[6],encodedTable[16]))) {
							int i = flowCounter + 121;
							flowState = i % 128;
							result = findNestedString(field.get(object), level + 1);
						} else {
							result = matchedObjectString;
						}
					} catch (IllegalAccessException e) {
						// A field that cannot be read is logged and skipped, and the loop goes on
						// with the next field.
						LogUtils.LogError(decodeString(550,encodedTable[170],encodedTable[43]),decodeString(531,(byte)(encodedTable[383] - 1),encodedTable[22])+e.getLocalizedMessage());
						result = matchedObjectString;
					}
					if (result != null) {
						return result;
					}
					int i2 = flowState + 57;
					flowCounter = i2 % 128;
				}

		}

		return result;
	}

	/**
	 * A DisplayAdController gives its first String field that wholly matches the pattern; other
	 * objects give null. If that class cannot be loaded, a String that matches the pattern itself
	 * is returned instead.
	 */
	private static String matchString(Object obj) {
		String regex = decodeString((short)(baseKey & 479),(byte)(encodedTable[43] - 1),encodedTable[38]);

		try {
			if (!DisplayAdController.class.isInstance(obj)) {
				int i = flowCounter + 117;
				flowState = i % 128;
				return null;
			}
			int i = flowCounter + 27;
			flowState = i % 128;
			return findMatchingField(obj, regex);
		} catch (NoClassDefFoundError e) {
			if (String.class.isInstance(obj)) {
				String string = (String) obj;
				// matches() needs the whole string to fit the pattern, not just a part of it. Both
				// inner switch branches return the string.
				switch(Pattern.compile(regex).matcher(string).matches() ? 14 :27){
					case 14:
					default:
						int i = flowCounter + 87;
						flowState = i % 128;
						switch(i % 2 == 0 ? 0 : 1){
							case 0:
							case 1:
							default:
								return string;
						}
					case 27:
						break;
				}
			}
			return null;
		}
	}

	/**
	 * Only fields declared as String are checked, and null values are skipped. getDeclaredFields
	 * has no fixed order, so with several matching fields which one is returned is not set.
	 */
	private static String findMatchingField(Object object, String regex) {
		Field[] fields = object.getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getType().equals(String.class)) {
				fields[i].setAccessible(true);
				try {
					String fieldString = (String) fields[i].get(object);
					if (fieldString != null && Pattern.compile(regex).matcher(fieldString).matches()) {
						return fieldString;
					}
				} catch (IllegalAccessException e) {
				}
			}
		}
		return null;
	}


	/**
	 * Holds the signed deltas that decodeString adds up, and its entries are also used directly as
	 * numeric arguments to decodeString calls throughout the class.
	 */
	static final byte[] encodedTable = {14, 121, -59, -1, 3, -14, 19, -4, 18, -52, 41, -11, 18, 0, -37, 19, 12, -8, -17, 13, 1, -10, 6, -1, 17, -17, -13, 12, -8, 3, -27, 37, 6, -15, 13, 1, 1, -11, 11, -11, -8, 11, -23, 25, -5, 8, 4, -16, -28, 27, 27, 2, 2, -3, 13, 0, -4, -42, 13, -12, 31, 13, 0, -9, 13, 27, 2, 2, -3, 13, 0, -4, -42, 13, -13, 34, 17, -11, 13, -13, 11, 5, -54, 52, 8, -57, 52, -3, 8, -57, -2, 5, -4, -54, 52, -9, -40, 2, 47, -9, -40, 2, 47, -9, -40, 2, 47, -9, -40, -2, 5, -4, 45, 0, -3, 3, -82, 67, 15, -13, -4, 19, -11, 5, -7, -71, 69, 17, -17, 9, 6, -84, 74, 9, -4, -1, -52, -26, 9, -31, 27, -38, 37, -4, -5, -2, 17, 13, -13, -5, 2, 2, -3, 13, 0, -4, -25, 19, 18, -22, 17, -14, 1, -1, -14, 19, -5, 1, 10, -46, 35, -3, 15, 4, -15, 13, -41, -5, -5, 2, 2, -3, 13, 0, -4, 12, -2, -63, 56, -5, 2, 2, -3, 13, 0, -4, 45, 0, -3, 3, -82, 67, 15, -13, -4, 19, -11, 5, -7, -71, 83, -14, 15, 1, -5, -80, 80, -15, 17, -17, 12, 6, -57, -26, 3, -14, 19, -4, 18, -39, 17, 2, 8, -10, 6, -2, 3, -35, 34, 17, -11, 13, -13, 11, 5, -43, 19, 12, -8, 13, 0, -3, 3, 12, -2, -63, 56, -5, 2, 2, -3, 13, 0, -4, -61, 51, 3, 15, -21, 17, -82, 84, -18, -31, 41, -3, -6, 8, -22, 29, -6, -76, 29, -29, 59, -52, 63, -4, -1, 3, -42, -11, 0, 68, 1, -5, 3, -13, -62, 5, -12, 7, 63, -4, -1, 3, -42, -11, 0, 64, 1, -11, 9, -15, 13, -3, 5, -3, -68, 54, -34, 59, -21, 17, -82, 84, -18, -25, 37, -8, 9, -26, 29, -6, -76, 29, -29, 59, -52, 63, -4, -1, 3, -42, -11, 0, 64, 1, -11, 9, -15, 13, -3, 5, -3, -44, 45, -3, 5, -3, -46, 43, 12, 0, -4, -54, -11, 0, 62, -63, 56, -5, 2, 2, -3, 13, 0, -4, -61, 53, 12, -2, -62, 50, 3, 15, -68, 50, 3, -5, 4, 5, 7, -6, -6, 2, 14, -76, 5, -12, 7, 63, -4, -1, 3, -42, -11, 0, 64, 1, -11, 9, -15, 13, -3, 5, -3, -44, 45, -3, 5, -3, -46, 43, 12, 0, -4, 3, -57, -11, 0, 62, -63, 56, -5, 2, 2, -3, 13, 0, -4, -61, 53, 12, -2, -62, 50, 3, 15, -68, 50, 3, -5, 4, 5, 7, -6, -6, 2, 14, -76, 54, -34, 59, -21, 17, -82, 84, -18, -23, 26, 0, 11, -45, 41, -1, -75, 29, -29, 84, -2, 3, -16, -42, 12, -2, -63, 56, -5, 2, 2, -3, 13, 0, -4, -61, -4, -11, 2, 2, 8, -8, 9, 6, -43, 27, -3, 4, -4, 4, 45, 0, -3, 3, -82, 69, 19, -4, -2, -17, 2, 17, -11, 5, -7, -71, 65, 3, -68, 73, 5, -8, 9, -53, -26, 45, 0, -3, 3, -56, -26, 5, 6, -15, 2, 11, -17, 19, -11, 6, -1, -35, 26, 20, -4, 0, -2, -1, -11, -33, 52, 30, -17, 2, 2, -3, -1, 2, 8, -37, 27, 2, 2, -3, 13, 0, -4, -42, 13};

	// each decoded character is the running sum of the table deltas starting after offset
	private static String decodeString(int offset,byte key,int charCount){
		// With charCount 3 the result has 4 characters. It reads the deltas at offset+4 to
		// offset+6, and each sum wraps to 8 bits through the byte cast.
		byte[] table = encodedTable;
		byte[] decoded = new byte[(charCount+1)];
		int blockSize = charCount;
		int index = 0;
		int highByte=0;
		int position = offset + 4;
		int value = 118 - key;
		while (true) {
			decoded[index] = (byte) value;
			if (index == blockSize) {
				break;
			}
			index++;
			int i = flowState + 19;
			flowCounter = i % 128;
			value += table[position];
			position = position + 1;
			int i2 = flowState + 37;
			flowCounter = i2 % 128;
		}
		// The high-byte String constructor maps each byte to a char from 0 to 255. intern returns
		// the shared copy of equal strings.
		return new String(decoded, highByte).intern();
	}
}
