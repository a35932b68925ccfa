package com.dralatec.traceback.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Helps broadcast {@link Intent}s to local {@link android.content.BroadcastReceiver}s.
 */
public final class LocalIntentBroadcaster {
    /**
     * Set together with stringTable in the static initializer, before any decodeString call can
     * run.
     */
    private static int decodeSeed;

    private static byte[] stringTable = null;

    /**
     * Builds 31 - i bytes starting at 117 - nextSub. Each next byte subtracts stringTable[x] + 2,
     * reading from index sub + 4 onward. i must be at most 30, or the array is empty and the first
     * write throws.
     */
    private static String decodeString(int sub, short nextSub, int i) {
        byte[] ret = new byte[31 - i];

        for (int z = 0, x = sub + 4, y = 117 - nextSub; ; z++) {
            ret[z] = (byte) y;
            if (z == ret.length - 1) {
                return new String(ret, 0).intern();
            }
            y -= stringTable[x] + 2;
            x++;
        }
    }

    /**
     * Pairs one filter with its callback. The same entry object is shared by every action list the
     * filter registered under.
     */
    static final class ReceiverEntry {
        private static final byte[] encodedTable = {49, -121, -18, 61, -62, 5, 5, 0, 23, -5, 61, -11, 10, 6, 4, -5, 25, -5, -1};
        final IntentFilter filter;
        final BroadcastCallback receiver;
        /**
         * Marks an entry already collected during the current dispatch. It is reset before
         * dispatchIntent returns.
         */
        boolean queued;
        ReceiverEntry(IntentFilter _filter, BroadcastCallback _receiver) {
            filter = _filter;
            receiver = _receiver;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder(128);
            builder.append(decodeString(encodedTable[7], (byte) (encodedTable[7] | 0x7), (short) 0x2b).intern());
            builder.append(receiver);
            builder.append(decodeString((byte) -encodedTable[18], encodedTable[7], (byte) (encodedTable[7] | 0x5d)).intern());
            builder.append(filter);
            builder.append(decodeString((short) 8, 0xf, encodedTable[7]).intern());
            return builder.toString();
        }

        /**
         * Same scheme as the outer decoder, but over encodedTable. It produces 9 - x bytes and
         * adds 8 after subtracting each table byte.
         */
        private static String decodeString(short x, int a, short y) {
            byte[] ret = new byte[9 - x];

            for (int z = 0, i = a + 4, b = 125 - y; ; z++) {
                ret[z] = (byte) b;
                if (z == ret.length - 1) {
                    return new String(ret, 0);
                }
                b = b - encodedTable[i] + 8;
                i++;
            }
        }
    }

    /**
     * One intent plus the receivers that matched it, snapshotted when it was dispatched.
     */
    static final class PendingBroadcast {
        final Intent intent;
        final ArrayList<ReceiverEntry> receivers;
        PendingBroadcast(Intent _intent, ArrayList<ReceiverEntry> _receivers) {
            intent = _intent;
            receivers = _receivers;
        }
    }

    final Context context;

    /**
     * Also serves as the lock for receiversByAction and pendingBroadcasts.
     */
    final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> filtersByReceiver
            = new HashMap<BroadcastReceiver, ArrayList<IntentFilter>>();

    private final HashMap<String, ArrayList<ReceiverEntry>> receiversByAction
            = new HashMap<String, ArrayList<ReceiverEntry>>();

    final ArrayList<PendingBroadcast> pendingBroadcasts = new ArrayList<PendingBroadcast>();

    private final Handler handler;

    private static LocalIntentBroadcaster instance;
    private static final Object lock = new Object();
    static {
        initStringTable();
    }

    private LocalIntentBroadcaster(Context context) {
        this.context = context;
        // Receivers always run on the main looper, never on the thread that called dispatchIntent.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Drains until the queue is empty, so intents queued while receivers run are
                    // delivered in the same message. This case exits only through the return,
                    // never into default.
                    case 1:
                        // unroll and flush the queue
                        while(true) {
                            final PendingBroadcast[] broadcasts;
                            final int N;
                            // The queue is copied and cleared under the lock, and receivers are
                            // then called outside it. A receiver can therefore register or
                            // dispatch without blocking on the lock.
                            synchronized (filtersByReceiver) {
                                N = pendingBroadcasts.size();
                                if (N <= 0) {
                                    return;
                                }
                                broadcasts = new PendingBroadcast[N];
                                pendingBroadcasts.toArray(broadcasts);
                                pendingBroadcasts.clear();
                            }

                            for (int i = 0; i < broadcasts.length; i++) {
                                final PendingBroadcast broadcast = broadcasts[i];
                                int num = broadcast.receivers.size();
                                for (int j = 0; j < num; j++) {
                                    broadcast.receivers.get(j).receiver.onReceive(context, broadcast.intent);
                                }
                            }
                        }

                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    /**
     * Keeps the application context, so the singleton does not hold on to the first caller's
     * activity.
     */
    public static LocalIntentBroadcaster getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                Context appContext = context.getApplicationContext();
                instance = new LocalIntentBroadcaster(appContext);
            }
            return instance;
        }
    }

    /**
     * The same callback may be registered with several filters. Each filter's entry is added once
     * per action it declares. A filter with no actions is recorded but never matched.
     */
    public void register(BroadcastCallback receiver, IntentFilter filter) {
        synchronized (filtersByReceiver) {
            final ReceiverEntry entry = new ReceiverEntry(filter, receiver);
            ArrayList<IntentFilter> filters = filtersByReceiver.get(receiver);
            if (filters == null) {
                filters = new ArrayList<IntentFilter>(1);
                filtersByReceiver.put(receiver, filters);
            }
            filters.add(filter);

            for (int i = 0; i < filter.countActions(); i++) {
                final String action = filter.getAction(i);
                ArrayList<ReceiverEntry> entries = receiversByAction.get(action);
                if (entries == null) {
                    entries = new ArrayList<ReceiverEntry>(1);
                    receiversByAction.put(action, entries);
                }
                entries.add(entry);
            }
        }
    }

    /**
     * Matches the intent against entries registered for its action and queues one delivery for all
     * matches. Returns true only if at least one entry matched. Delivery happens later on the main
     * looper.
     */
    public boolean dispatchIntent(final Intent intent)
    {
        synchronized (filtersByReceiver) {
            final String action = intent.getAction();
            final String resolvedType = intent.resolveTypeIfNeeded(
                    context.getContentResolver());
            final Uri data = intent.getData();
            final String scheme = intent.getScheme();
            final Set<String> categories = intent.getCategories();
            final boolean debug = (intent.getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0;
            if (debug) {
                Log.v(decodeString((short) -stringTable[94], stringTable[130], stringTable[21]), decodeString((short) 89, (short) 0x23, (byte) -stringTable[94]) + resolvedType + decodeString((short) 189, (byte) -stringTable[193], (byte) -stringTable[179]) + scheme + decodeString((short) (stringTable[24] - 1), (byte) -stringTable[193], (byte) -stringTable[14]) + intent);
            }

            // Only the action is used to look up entries. Type, scheme, data and categories are
            // checked per entry by IntentFilter.match.
            ArrayList<ReceiverEntry> entries = receiversByAction.get(intent.getAction());
            if (entries != null) {
                if (debug) Log.v(decodeString((short) -stringTable[94], stringTable[130], stringTable[21]), decodeString((short) 49, (short) 0x34, (byte) (stringTable[19] + 1)) + entries);

                ArrayList<ReceiverEntry> ordered = null;
                for (int i=0; i<entries.size(); i++) {
                    final ReceiverEntry entry = entries.get(i);
                    if (debug) Log.v(decodeString((short) -stringTable[94], stringTable[130], stringTable[21]), decodeString(stringTable[144], stringTable[24], stringTable[9]) + entry.filter);
                    // Skips an entry already collected in this pass, so a receiver is queued at
                    // most once per intent.
                    if (entry.queued) {
                        if (debug) Log.v(decodeString((short) -stringTable[94], stringTable[130], stringTable[21]), decodeString(152, (byte) -stringTable[193], stringTable[22]));
                        continue;
                    }

                    final int match = entry.filter.match(action, resolvedType, scheme, data, categories, decodeString((short) -stringTable[94], stringTable[130], stringTable[21]));
                    // Negative results are IntentFilter NO_MATCH_* codes. Any value of zero or
                    // more is a match.
                    if (match >= 0) {
                        if (debug) {
                            Log.v(decodeString((short) -stringTable[94], stringTable[130], stringTable[21]), decodeString((short) (decodeSeed | 0x22), (byte) -stringTable[193], stringTable[80]) + Integer.toHexString(match));
                        }

                        if (ordered == null) {
                            ordered = new ArrayList<ReceiverEntry>();
                        }
                        ordered.add(entry);
                        entry.queued = true;
                    }
                    else {
                        if (debug) {
                            String reason;
                            switch (match) {
                                case IntentFilter.NO_MATCH_CATEGORY:
                                    reason = decodeString(182, (short) 18, (byte) -stringTable[179]);
                                    break;
                                case IntentFilter.NO_MATCH_ACTION:
                                    reason = decodeString((short) 61, (byte) -stringTable[14], (byte) (-stringTable[14] + 5));
                                    break;
                                case IntentFilter.NO_MATCH_DATA:
                                    reason = decodeString(stringTable[49], stringTable[19], (byte) (stringTable[19] | 0xa));
                                    break;
                                case IntentFilter.NO_MATCH_TYPE:
                                    reason = decodeString((short) -stringTable[53], stringTable[5], (byte) (stringTable[5] | 0x1a));
                                    break;
                                default:
                                    reason = decodeString(stringTable[22], stringTable[22], stringTable[19]);
                                    break;
                            }
                            Log.v(decodeString((short) -stringTable[94], stringTable[130], stringTable[21]), decodeString((short) 129, (byte) -stringTable[193], stringTable[9]) + reason);
                        }
                    }
                }

                if (ordered != null) {
                    for (int i=0; i<ordered.size(); i++) {
                        ordered.get(i).queued = false;
                    }

                    pendingBroadcasts.add(new PendingBroadcast(intent, ordered));

                    // At most one flush message is kept pending. The handler empties the whole
                    // queue anyway.
                    if (!handler.hasMessages(1)) {
                        handler.sendEmptyMessage(1);
                    }

                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Must run before any decodeString call; the static block guarantees this.
     */
    private static void initStringTable() {
        stringTable = new byte[] {2, -102, -9, -100, 5, 1, -5, -3, -10, 7, 76, -84, 11, 2, -20, 2, -1, 1, -21, 17, -37, 10, 0, -13, 40, -50, 1, 12, -5, -1, 0, -20, -3, 37, -22, -15, 11, -8, 0, -15, -7, 7, 9, -81, 7, 68, -75, -7, -8, 13, -11, -8, 82, -36, -19, 9, -8, -1, 76, -78, 1, -12, -3, 56, 24, -4, -19, 9, -8, -1, -22, -21, 15, -7, -3, -7, 5, 69, -67, -8, 4, -10, -7, -7, -3, 82, -72, -5, -5, -10, 13, -15, 80, -21, -16, 2, 1, -12, 11, -7, 5, 69, -86, -7, 7, 9, 67, -2, -40, -37, -5, -10, 13, -15, 80, -79, 10, -21, 15, -7, 1, -1, 65, -1, -2, -79, 10, -21, 15, -7, 41, 11, -74, -2, -40, -37, -5, -10, 13, -15, 80, -70, -7, 3, 66, -80, -3, -7, 82, -79, 10, -21, 15, -7, 44, 24, -2, -40, -37, -5, -10, 13, -15, 73, -78, 81, -86, 17, -19, 9, 0, -17, 82, -67, -13, -8, 11, 2, -5, -23, 87, -67, -5, -2, -3, -1, 0, -21, 13, -4, -10, -5, -9, -85, 14, -7, 1, -10, 6, 67};
        decodeSeed = 69;
    }
}
