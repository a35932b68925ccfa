package com.dralatec.traceback.events;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adjust.sdk.AdjustAttribution;

import java.util.ArrayList;
import java.util.List;

/**
 * One retry step for AttributionReporter. It builds and sends the same string. While the
 * attribution is still null and reporting is enabled, it schedules a fresh copy of itself 5
 * seconds later.
 */
final class ReportRetry implements Runnable
{
	@Override
	public void run()
	{
		try
		{
			// The same static seeds and reportEnabled flag are shared with AttributionReporter.
			// Both run on the main looper, so the seed updates do not race.
			AdjustAttribution att = AttributionReporter.fetchAttribution();
			if (att != null)
			{
				List<String> stringList = new ArrayList<String>();

				// joins the attribution parts that pass the check, separated by a delimiter
				String attStr = "";
				// Only parts for which isKnown is true are included, in network, campaign,
				// adgroup order. Example: network "n" and campaign "c" pass and adgroup fails,
				// giving "n", the delimiter, then "c".
				if (DeviceInfoCollector.isKnown(att.network)) {
					AttributionReporter.seedB = (AttributionReporter.seedA + 59) % 128;
					switch (AttributionReporter.seedB % 2) {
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
					AttributionReporter.seedA = (AttributionReporter.seedB + 113) % 128; if (AttributionReporter.seedA % 2 != 0){}
				}
				if (DeviceInfoCollector.isKnown(att.adgroup)) {
					attStr += new String(new byte[]{47}, 0).intern() + att.adgroup;
				}
				// An empty result ends the retry chain without sending.
				if (TextUtils.isEmpty(attStr))
				{
					return;
				}

				stringList.add(attStr);
				EventReporter.getInstance().sendStringList(stringList, true);
				return;
			}

			synchronized (AttributionReporter.class)
			{
				if (!AttributionReporter.reportEnabled)
				{
					return;
				}
			}

			// attribution not available yet, try again later
			new Handler(Looper.getMainLooper()).postDelayed(new ReportRetry(), 5000);
		}
		catch (Throwable e)
		{
			// never mind
		}
	}
}
