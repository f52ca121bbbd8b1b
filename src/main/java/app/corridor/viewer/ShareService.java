/*
 * Runs the phone's screen-sharing host as an Android foreground service. It turns the
 * screen-capture consent result in a start intent into a MediaProjection, scales the panel size
 * for a ScreenEncoder, and serves a HostLink as its Platform callback for video, audio, chat,
 * clipboard, files, input and stored settings. It can also stand by with only the link up and no
 * capture, and it can present the screen to a meeting through the link's MeetingLink. Static
 * fields such as current, state, detail, viewer and the two chat lists hold what the console reads
 * through stateJson. A request to see the screen blocks the link's calling thread in approve until
 * a notification button or the console calls answer, or until the timeout passes.
 */
package app.corridor.viewer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import app.corridor.viewer.core.HostLink;
import app.corridor.viewer.core.Json;
import app.corridor.viewer.core.MeetingLink;

/**
 * Shares this phone's screen. MediaProjection runs in a foreground service with the
 * mediaProjection type, after the user's consent intent. The persistent note keeps the
 * current state legible.
 */
public class ShareService extends android.app.Service implements HostLink.Platform {
  /**
   * Notification buttons come back as start intents carrying one of these actions, and
   * onStartCommand dispatches on them. self() uses each action's hashCode as the request code, so
   * each button gets its own PendingIntent.
   */
  static final String ACTION_STOP = "app.corridor.viewer.STOP_SHARING", ACTION_TURN_OFF = "app.corridor.viewer.TURN_OFF",
      ACTION_STANDBY = "app.corridor.viewer.STANDBY", ACTION_MEET_ADMIT_ALL = "app.corridor.viewer.MEET_ADMIT_ALL",
      ACTION_ACCEPT = "app.corridor.viewer.ACCEPT", ACTION_DECLINE = "app.corridor.viewer.DECLINE";
  private static final String CHANNEL = "sharing", CHANNEL_ASK = "requests";
  /**
   * Notification ids: the ongoing foreground note, the screen request, the switch offer and the
   * meeting knock. Because they are distinct, cancelling one leaves the others on screen.
   */
  private static final int NOTE = 1, ASK = 2, SWITCH = 3, KNOCK = 4;
  /**
   * Serves both as the request notification's timeout and as approve's wait deadline, so the wait
   * ends at about the time the notification disappears.
   */
  private static final long ASK_TIMEOUT_MS = 55_000;
  /**
   * Upper bound for the longer side of the encoded frame; measure() scales down to it and never
   * scales up.
   */
  private static final int MAX_SIDE = 1280;

  /**
   * The running instance, or null. It is set when the link is started and cleared in stopSharing,
   * and static methods reach the service through it.
   */
  static volatile ShareService current;
  /**
   * State names used here are "off", "starting", "ready", "live" and "removed", plus whatever
   * status() receives. While "live", viewer holds the detail text, which is the viewer's name.
   */
  static volatile String state = "off", detail = "", viewer = "";
  /** Taken and cleared by the next screen grant, which then allows the waiting request
   *  for that one session. */
  static volatile boolean allowWhenShared;
  /** Set by present(): once sharing is ready, start presenting straight away. */
  static volatile boolean presentWhenShared;
  /** The chat with the current viewer, last 100 lines. */
  private static final java.util.List<java.util.Map<String, Object>> chatLog =
      new java.util.ArrayList<>();
  /** The chat of the meeting this host presents, last 200 lines. */
  private static final java.util.List<java.util.Map<String, Object>> meetingChat =
      new java.util.ArrayList<>();

  private MediaProjection projection;
  private ScreenEncoder encoder;
  private HostLink link;
  private PhoneInput input;
  private android.hardware.display.DisplayManager.DisplayListener rotation;
  private Handler main;
  private SharedPreferences prefs;
  /**
   * width and height are the encoded size, rounded to multiples of 16. realWidth and realHeight
   * are the panel's own pixels, which PhoneInput works in.
   */
  private int width, height, realWidth, realHeight, dpi;

  /** Talk and sound: packets go to the meeting while presenting, else to the viewer. */
  private final PhoneAudio audio = new PhoneAudio(this, new PhoneAudio.Out() {
    // The meeting is checked first, so while presenting, audio goes only to the meeting. With no
    // link at all the packet is dropped.
    @Override public void packet(int stream, byte[] bytes) {
      HostLink l = link; MeetingLink m = l == null ? null : l.meeting();
      if (m != null) m.audio(stream, bytes);
      else if (l != null) l.sendAudio(stream, bytes);
    }
    @Override public void failed(int stream, String reason) { audioFailed(stream, reason); }
  });
  /**
   * Both are reported in stateJson. They are reset when the state returns to "ready" and when the
   * link withdraws audio.
   */
  private volatile boolean viewerTalking, soundAsked;

  /** The line to repeat, so foregroundTypes doesn't restate it by hand every time. */
  private volatile String noteText = "";

  // The current permission request, if any — see approve().
  private final Object askLock = new Object();
  /**
   * The pending decision, guarded by askLock: null while undecided, set by answer(), read by
   * approve().
   */
  private Boolean answer;
  /**
   * The request shown in the console. It is non-null only while approve() is waiting, and answer()
   * does nothing when it is null.
   */
  private volatile java.util.Map<String,Object> asking;
  /**
   * The pending switch offer. The delayed decline in switchOffer compares it by identity, so a
   * newer offer is not declined by an older timer.
   */
  private volatile java.util.Map<String,Object> switching;

  /** Everything the console shows about sharing, as JSON. */
  static String stateJson(android.content.Context ctx) {
    // current is read once, so every field comes from one instance even if the service stops
    // meanwhile. With no service, the fields fall back to empty strings, nulls and false.
    ShareService s = current;
    java.util.List<java.util.Map<String,Object>> shared = new java.util.ArrayList<>();
    // Only id, name and size are copied out for each shared file.
    for (java.util.Map<String,Object> f : SharedFiles.list(ctx))
      shared.add(Json.obj("id", f.get("id"), "name", f.get("name"), "size", f.get("size")));
    java.util.List<java.util.Map<String,Object>> chat;
    // The transcript is copied under its lock, so addChat on another thread cannot change it while
    // the JSON is written.
    synchronized (chatLog) { chat = new java.util.ArrayList<>(chatLog); }
    HostLink l = s == null ? null : s.link;
    java.util.Map<String,Object> sw = s == null ? null : s.switching;
    // "standby" is true only when a service exists but holds no projection, that is, the link is
    // up without screen capture.
    return Json.write(Json.obj(
        "state", state, "detail", detail, "viewer", viewer,
        "id", l != null ? l.deviceId() : "",
        "password", l != null ? l.oneTimePassword() : "",
        "fingerprint", l != null ? l.fingerprint() : "",
        "asking", s != null ? s.asking : null,
        "switching", sw != null ? Json.obj("key", sw.get("key"), "name", sw.get("name")) : null,
        "control", Json.obj("available", ControlService.current != null, "allowed", controlAllowed(ctx)),
        "perms", Json.obj("files", permAllowed(ctx, "files"), "clipboard", permAllowed(ctx, "clipboard"),
            "audio", permAllowed(ctx, "audio")),
        "shared", shared,
        "chat", chat,
        "meeting", meetingState(s),
        "setup", setup(ctx),
        "reachable", reachable(ctx),
        "standby", s != null && s.projection == null,
        "audio", Json.obj("available", true, "mic", s != null && s.audio.micOn(),
            "sound", s != null && s.audio.soundOn(), "theyTalk", s != null && s.viewerTalking,
            "soundAsked", s != null && s.soundAsked)));
  }

  /**
   * While presenting, the meeting describes itself. Otherwise a small object reports "starting" if
   * a present() call is waiting for the screen grant, else "off", together with the last end
   * reason.
   */
  private static java.util.Map<String,Object> meetingState(ShareService s) {
    HostLink l = s == null ? null : s.link;
    MeetingLink m = l == null ? null : l.meeting();
    java.util.List<java.util.Map<String,Object>> chat;
    synchronized (meetingChat) { chat = new java.util.ArrayList<>(meetingChat); }
    java.util.Map<String,Object> out = m != null ? m.describe()
        : Json.obj("state", presentWhenShared ? "starting" : "off", "ended", s != null ? s.meetingEnded : "");
    // The meeting transcript is attached to whichever of the two maps was chosen.
    out.put("chat", chat);
    return out;
  }

  /** Present to a meeting now if sharing is ready, or once it is. Returns "" when done,
   *  "share" when the screen grant is needed first, else the reason it can't. */
  String present() {
    // Checks run in order. Already presenting returns "". A live viewer session blocks presenting.
    // With encoder, link and a "ready" state the meeting starts now. Otherwise the flag is set and
    // "share" is returned. For example, with no link yet the result is "share", and maybePresent
    // starts the meeting after the grant once status reaches "ready".
    HostLink l = link;
    if (l != null && l.meeting() != null) return "";
    if (l != null && l.live())
      return "End the session with " + (viewer.isEmpty() ? "your viewer" : viewer) + " first.";
    if (encoder != null && l != null && "ready".equals(state)) { startMeeting(); return ""; }
    presentWhenShared = true;
    return "share";
  }

  /** The meeting this host is presenting, if any. */
  MeetingLink meeting() { HostLink l = link; return l == null ? null : l.meeting(); }

  /**
   * Posted on the high-importance request channel, whose button admits everyone waiting. Reusing
   * the KNOCK id replaces an earlier knock instead of stacking it. The knock is cancelled on
   * admit-all and when the meeting ends.
   */
  private void knock(String who) {
    // Someone is waiting to join: a high-priority notice that can let them in.
    Notification.Action admit = new Notification.Action.Builder(
        Icon.createWithResource(this, android.R.drawable.ic_menu_add), "Let them in",
        self(ACTION_MEET_ADMIT_ALL)).build();
    Notification n = new Notification.Builder(this, CHANNEL_ASK)
        .setSmallIcon(android.R.drawable.ic_menu_share)
        .setContentTitle("Corridor meeting").setContentText(who)
        .setAutoCancel(true).setContentIntent(openApp()).addAction(admit).build();
    getSystemService(NotificationManager.class).notify(KNOCK, n);
  }

  /** What the OS has granted, for the console's setup card. Built fresh each time, since
   *  the user can change these in system settings at any moment. */
  static java.util.Map<String,Object> setup(android.content.Context ctx) {
    // Below API 33 there is no runtime notification permission, so notif is true there and the
    // value is reported as null rather than true.
    boolean notif = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
          == android.content.pm.PackageManager.PERMISSION_GRANTED;
    boolean mic = ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
        == android.content.pm.PackageManager.PERMISSION_GRANTED;
    // Whether battery optimisation leaves the service running in the background.
    android.os.PowerManager pm = ctx.getSystemService(android.os.PowerManager.class);
    // A missing PowerManager counts as not exempt.
    boolean battery = pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    return Json.obj(
      "notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? null : notif,
      "control", ControlService.current != null,
      "microphone", mic,
      "background", battery
    );
  }

  /** The grants the user gives or takes away in the console. */
  private static boolean isPerm(String p) {
    // Only these three names are grants. Any other name reads as false, and setPermAllowed ignores
    // it.
    return "files".equals(p) || "clipboard".equals(p) || "audio".equals(p);
  }

  /** Files are off until the user turns them on; clipboard and audio default on. */
  static boolean permAllowed(android.content.Context ctx, String p) {
    if (!isPerm(p)) return false;
    // Stored as "perm_" plus the name in the "share" preferences, the same file that holds
    // "control", "reachable" and the link's load/save keys. The default is false only for "files".
    return ctx.getSharedPreferences("share", MODE_PRIVATE)
        .getBoolean("perm_" + p, !"files".equals(p));
  }

  static void setPermAllowed(android.content.Context ctx, String p, boolean on) {
    if (!isPerm(p)) return;
    ctx.getSharedPreferences("share", MODE_PRIVATE).edit().putBoolean("perm_" + p, on).apply();
    ShareService s = current;
    // A running service passes the change on to the link.
    if (s != null) s.controlChanged();
  }

  /** Append to the visible transcript, keeping the last 100 lines. Both directions land here. */
  static void addChat(String from, String text, boolean mine) {
    // Capped at 100 entries by dropping from the front. For example, adding the 101st line removes
    // the oldest one at index 0.
    synchronized (chatLog) {
      chatLog.add(Json.obj("from", from, "text", text, "mine", mine,
          "at", System.currentTimeMillis()));
      while (chatLog.size() > 100) chatLog.remove(0);
    }
  }

  /**
   * Incoming lines are recorded with mine=false, then shown as a toast, which message() posts to
   * the main thread.
   */
  @Override public void chat(String name, String text) {
    // Incoming chat is recorded and shown as a toast.
    addChat(name, text, false);
    message(name + ": " + text);
  }

  /** Send *to* the viewer, recorded so a reload shows it. Returns false when the session
   *  is not there to deliver it. */
  boolean sendChat(String text) {
    HostLink l = link;
    // Needs a live session and text that is not blank; text made only of spaces returns false.
    if (l == null || !l.live() || text == null || text.trim().isEmpty()) return false;
    // The line is recorded as "You" only after it has been handed to the link.
    l.sendChat(text); addChat("You", text, true); return true;
  }

  /** Push this phone's clipboard to the viewer. Returns "" on success, else the reason. */
  String sendClipboard(String text) {
    HostLink l = link;
    if (l == null || !l.live()) return "Nobody is connected.";
    if (text == null || text.isEmpty()) return "The clipboard is empty.";
    // When the link refuses the text, the refusal is reported as the clipboard grant being off.
    return l.sendClipboard(text) ? "" : "Clipboard sharing is switched off.";
  }

  // The permission behind letting the viewer *control* the screen, not merely see it.
  // Default is on.
  static boolean controlAllowed(android.content.Context ctx) {
    // Stored under "control" in the "share" preferences. It is separate from whether the control
    // service is running, which controlAvailable reports.
    return ctx.getSharedPreferences("share", MODE_PRIVATE).getBoolean("control", true);
  }

  static void setControlAllowed(android.content.Context ctx, boolean on) {
    ctx.getSharedPreferences("share", MODE_PRIVATE).edit().putBoolean("control", on).apply();
    ShareService s = current;
    if (s != null) s.controlChanged();
  }

  // Tell the link side, or the viewer's console stays wrong until they reload.
  void controlChanged() { if (link != null) link.permissionsChanged(); }

  /**
   * Intents carrying a known action are handled first and return early. Any other intent is
   * treated as the screen-capture consent result.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // When reachable, Stop ends only the projection and keeps the link.
    String a = intent == null ? null : intent.getAction();
    if (ACTION_STOP.equals(a)) {
      // When reachable with a link and a projection, only the capture ends and the link stays up.
      // In every other case everything stops; for example, with reachable off, the link goes too.
      if (reachable(this) && link != null && projection != null) endProjection(); else stopSharing();
      return START_NOT_STICKY;
    }
    // "Turn off": stop being reachable and end everything.
    if (ACTION_TURN_OFF.equals(a)) { setReachable(this, false); stopSharing(); return START_NOT_STICKY; }
    // Standby: bring up the link without capturing the screen.
    if (ACTION_STANDBY.equals(a)) {
      // A repeated standby intent does nothing while a link already exists.
      if (link == null) startReachable();
      return START_NOT_STICKY;
    }
    // Let everyone waiting in the meeting in, and clear the knock.
    if (ACTION_MEET_ADMIT_ALL.equals(a)) {
      // The knock is cleared even when no meeting is running.
      MeetingLink m = meeting(); if (m != null) m.admitAll();
      getSystemService(NotificationManager.class).cancel(KNOCK); return START_NOT_STICKY;
    }

    if (ACTION_ACCEPT.equals(a) || ACTION_DECLINE.equals(a)) {
      // This has an effect only while approve() is waiting on a request.
      answer(ACTION_ACCEPT.equals(a)); return START_NOT_STICKY;
    }

    // A null intent (a restart by the system) or a second grant while already capturing is
    // ignored.
    if (intent == null || projection != null) return START_NOT_STICKY;
    boolean alive = link != null;           // the link is already up from standby
    // In standby, startReachable has already run setUp, so it runs here only on a fresh start.
    if (!alive) setUp();
    // Android requires a foreground service of the mediaProjection type to be running before
    // getMediaProjection is called, so this comes first.
    startForeground(NOTE, note("Starting to share this screen…"),
        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

    MediaProjectionManager pm = getSystemService(MediaProjectionManager.class);
    // "data" and "code" carry the consent activity's result intent and result code.
    Intent data = intent.getParcelableExtra("data");
    projection = data == null ? null
        : pm.getMediaProjection(intent.getIntExtra("code", 0), data);
    // Coming from standby, a waiting request is declined and the note returns to standby. From a
    // fresh start, everything stops, and the detail text stays for the console.
    if (projection == null) {
      detail = "Android didn't allow sharing the screen.";
      if (alive) { answer(false); standbyForeground(); } else stopSharing();
      return START_NOT_STICKY;
    }
    // Android or the user can end the projection; handle it like Stop.
    projection.registerCallback(new MediaProjection.Callback() {
      // Posted to the main thread. When this service ended the projection itself, projection is
      // already null by the time this runs, so the teardown does not run twice.
      @Override public void onStop() { main.post(() -> {
        if (projection == null) return;
        if (reachable(ShareService.this)) endProjection(); else stopSharing();
      }); }
    }, main);

    // Sizes must be known before the encoder is built.
    measure();
    encoder = new ScreenEncoder(projection, width, height, dpi);
    rotation = new android.hardware.display.DisplayManager.DisplayListener() {
      // Only changes to the default display, id 0, count as a turn.
      @Override public void onDisplayChanged(int displayId) { if (displayId == Display.DEFAULT_DISPLAY) turned(); }
      @Override public void onDisplayAdded(int i) { }
      @Override public void onDisplayRemoved(int i) { }
    };
    getSystemService(android.hardware.display.DisplayManager.class)
        .registerDisplayListener(rotation, main);

    // Coming from standby, the link and current are already set, so only the note, the pending
    // presentation and the pending request remain.
    if (alive) {
      // The link is already standing; only the screen was missing.
      updateNote("Sharing is on. ID " + fmtId(link.deviceId()));
      ShareTile.refresh(this);
      main.post(this::maybePresent);
      // A request that was waiting for this grant is allowed, for that one session.
      if (allowWhenShared) { allowWhenShared = false; forOneViewer = true; answer(true); }
      return START_NOT_STICKY;
    }
    // current and state are set before the link starts, so status callbacks find this instance
    // current and updateNote posts.
    current = this;
    state = "starting"; detail = "";
    link = new HostLink(getString(R.string.server_url), this);
    link.start();
    return START_NOT_STICKY;
  }

  /** The projection was granted for one viewer: end it when their session is over. */
  private volatile boolean forOneViewer;

  /**
   * Must run before anything posts to main or the link calls load/save, because both fields start
   * out null.
   */
  private void setUp() {
    main = new Handler(Looper.getMainLooper());
    prefs = getSharedPreferences("share", MODE_PRIVATE);
    channels();
  }

  // Being reachable is the user's own setting, independent of any screen-capture consent.
  static boolean reachable(android.content.Context ctx) {
    // Defaults to not reachable.
    return ctx.getSharedPreferences("share", MODE_PRIVATE).getBoolean("reachable", false);
  }

  static void setReachable(android.content.Context ctx, boolean on) {
    ctx.getSharedPreferences("share", MODE_PRIVATE).edit().putBoolean("reachable", on).apply();
  }

  /** Standing by: foreground and link only, no screen capture. */
  private void startReachable() {
    // Builds the standby foreground and starts the link without a projection. note() therefore
    // picks the "reachable" layout with its Turn off button.
    setUp();
    standbyForeground();
    current = this; state = "starting"; detail = "";
    link = new HostLink(getString(R.string.server_url), this);
    link.start();
  }

  /** Foreground without screen capture, so the link stays up while nobody is sharing. */
  private void standbyForeground() {
    // From API 34 the standby foreground uses the special-use type; below that, no type is passed.
    // A failure is recorded instead of thrown, so callers carry on.
    try {
      startForeground(NOTE, note(standbyText()),
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
              ? android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);
    } catch (RuntimeException e) {
      CrashReports.record(this, e, "reachable service", "error");
    }
  }

  private String standbyText() {
    HostLink l = link;
    // The ID prefix appears only once the link has a device id.
    return (l != null && !l.deviceId().isEmpty() ? "ID " + fmtId(l.deviceId()) + ". " : "")
        + "Nobody can see your screen: when someone asks, you choose whether to share it.";
  }

  /** Stop the projection and the session on it. The link, the ID and the password live
   *  until Turn off. */
  void endProjection() {
    // Steps run in order: end the meeting and audio that depend on capture, stop watching
    // rotation, end the viewer's session, then clear the fields before releasing. Clearing first
    // means videoReady() and the video calls already see null while release and stop run.
    MeetingLink m = meeting();
    if (m != null) m.end();
    audio.stopAll();
    if (rotation != null) {
      getSystemService(android.hardware.display.DisplayManager.class)
          .unregisterDisplayListener(rotation);
      rotation = null;
    }
    if (link != null) link.endSession("closed_by_host");
    ScreenEncoder e = encoder; MediaProjection p = projection;
    encoder = null; projection = null;
    if (e != null) e.release();
    if (p != null) p.stop();
    // Switches the foreground type away from media projection now that no capture remains.
    standbyForeground();
    updateNote(standbyText());
    ShareTile.refresh(this);
  }

  /**
   * True only while an encoder exists, that is, while the screen is being captured.
   */
  @Override public boolean videoReady() { return encoder != null; }

  /** The user turned the phone. Input follows the real size; the encoder is resized only
   *  when the scaled frame size really changes. */
  private void turned() {
    // Example: a 1080x2400 panel encodes at 576x1280. Turned, it measures 2400x1080, which encodes
    // at 1280x576. The size differs, so the encoder is resized; the input gets the real 2400x1080.
    int w = width, h = height; PhoneInput old = input;
    measure();
    // measure() makes a new PhoneInput; it is discarded, and the existing one is resized and kept.
    if (old != null) { old.resize(realWidth, realHeight); input = old; }
    // When the scaled size is unchanged, the encoder is left alone.
    if (encoder == null || (width == w && height == h)) return;
    // A resize failure is recorded, and sharing continues at the old size.
    try { encoder.resize(width, height); }
    catch (RuntimeException e) { CrashReports.record(this, e, "screen rotation", "error"); }
  }

  private void measure() {
    WindowManager wm = getSystemService(WindowManager.class);
    int w, h;
    // Both branches read the full panel size, including system bars: window metrics from API 30,
    // and real display metrics before that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Rect b = wm.getMaximumWindowMetrics().getBounds();
      w = b.width(); h = b.height();
    } else {
      DisplayMetrics m = new DisplayMetrics();
      wm.getDefaultDisplay().getRealMetrics(m);
      w = m.widthPixels; h = m.heightPixels;
    }
    dpi = getResources().getDisplayMetrics().densityDpi;
    // Example: 1080x2400 gives scale 1280/2400 ≈ 0.533. Width is 1080×0.533 = 576, which is 36×16.
    // Height is 2400×0.533 = 1280, which is 80×16. A panel already within 1280 keeps scale 1.0.
    double scale = Math.min(1.0, (double) MAX_SIDE / Math.max(w, h));
    // Round the encoded size to multiples of 16.
    width = Math.max(16, (int) Math.round(w * scale / 16.0) * 16);
    height = Math.max(16, (int) Math.round(h * scale / 16.0) * 16);
    realWidth = w; realHeight = h;
    // Input works in the panel's real pixels.
    input = new PhoneInput(w, h);
  }

  /** If present() asked for it, start presenting as soon as sharing is ready. */
  private void maybePresent() {
    // All four conditions must hold. The flag is cleared before startMeeting, so one present()
    // call starts at most one meeting here.
    if (!presentWhenShared || encoder == null || link == null || !"ready".equals(state)) return;
    presentWhenShared = false;
    startMeeting();
  }

  private void startMeeting() {
    HostLink l = link; if (l == null) return;
    // A new meeting starts with an empty transcript and no end reason.
    synchronized (meetingChat) { meetingChat.clear(); }
    meetingEnded = "";
    // The listener's callbacks can run on the link's threads. ended() posts its teardown to the
    // main thread.
    MeetingLink m = l.present(hostname(), new MeetingLink.Listener() {
      @Override public void changed() {
        MeetingLink built = l.meeting();
        // The note appears only once the meeting is "live". The code is shown as its first three
        // characters, a space, then the rest.
        if (built != null && "live".equals(built.state()))
          updateNote("Presenting. Meeting code " + built.code().substring(0, 3) + " "
              + built.code().substring(3) + ". People join from your link.");
      }
      @Override public void chat(String from, String text, boolean mine) {
        // Capped at 200 entries, dropping the oldest first.
        synchronized (meetingChat) {
          meetingChat.add(Json.obj("from", from, "text", text, "mine", mine,
              "at", System.currentTimeMillis()));
          while (meetingChat.size() > 200) meetingChat.remove(0);
        }
      }
      @Override public void notice(String text) {
        message(text);
        // Someone waiting to join also gets a notification.
        if (text.endsWith("waiting to join your meeting.")) knock(text);
      }
      @Override public void ended(String reason) {
        // An end the host caused leaves no reason to show; any other reason is kept for the
        // console.
        meetingEnded = "You ended the meeting.".equals(reason) ? "" : reason;
        if (main != null) main.post(() -> {
          getSystemService(NotificationManager.class).cancel(KNOCK);
          // The microphone and sound end with the meeting.
          audio.stopAll();
          foregroundTypes();
          // Not presenting now: pause video and go back to full quality.
          ScreenEncoder e = encoder; if (e != null) { e.pause(); e.setQuality(1); }
          HostLink link = ShareService.this.link;
          // The note is restated only in "ready", showing standby text or the ID and password.
          if (link != null && "ready".equals(state)) updateNote(readyNote(link));
        });
      }
    });
    ScreenEncoder e = encoder;
    // The encoder starts feeding the meeting's video at half quality.
    if (e != null) { e.setQuality(MEETING_QUALITY); e.start(m::video); }
  }
  /** Video quality while presenting to a meeting. */
  private static final double MEETING_QUALITY = 0.5;
  /** Why the meeting this host presented last ended, if someone else ended it. */
  private volatile String meetingEnded = "";

  void stopSharing() {
    // The detail is cleared only when ending from "ready" or "live". Any other state, such as a
    // failed grant, keeps its message for the console.
    boolean sessionEnded = "live".equals(state) || "ready".equals(state);
    if (sessionEnded) {
      // A normal end leaves no detail to show.
      detail = "";
    }
    presentWhenShared = false;
    audio.stopAll();
    if (rotation != null) {
      getSystemService(android.hardware.display.DisplayManager.class)
          .unregisterDisplayListener(rotation);
      rotation = null;
    }
    // The link, encoder and projection are stopped before the fields are cleared.
    if (link != null) link.stop();
    if (encoder != null) encoder.release();
    if (projection != null) projection.stop();
    link = null; encoder = null; projection = null;
    // Releases an approve() that may still be waiting, answering no.
    answer(false);                  // nothing left to ask
    // With current cleared, updateNote and foregroundTypes stop posting, and static readers see
    // the service as gone.
    current = null; state = "off"; viewer = "";
    NotificationManager nm = getSystemService(NotificationManager.class);
    nm.cancel(ASK);
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
    ShareTile.refresh(this);
  }

  /**
   * Teardown runs only if this is still the current instance, so an earlier stopSharing is not
   * repeated.
   */
  @Override public void onDestroy() { if (current == this) stopSharing(); super.onDestroy(); }

  // ---- notifications ----

  private void channels() {
    // Ongoing sharing notes use low importance.
    NotificationManager nm = getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel(CHANNEL,
        "Screen sharing", NotificationManager.IMPORTANCE_LOW));
    // A grant request arrives when the user is in another app. It has to be able to
    // reach them there, or the viewer simply waits out the countdown.
    NotificationChannel ask = new NotificationChannel(CHANNEL_ASK,
        "Requests to see this screen", NotificationManager.IMPORTANCE_HIGH);
    nm.createNotificationChannel(ask);
  }

  /** Allow this one, and start sharing at the same time, through the app. */
  private PendingIntent allowAndShare() {
    // The Allow button of a request made in standby opens the app with this action, so the app can
    // get the screen grant and allow the request in one step.
    Intent i = new Intent(this, MainActivity.class)
        .setAction("app.corridor.viewer.ALLOW_AND_SHARE")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(this, 7, i,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * The target is this service, so pressing the button arrives in onStartCommand.
   */
  private PendingIntent self(String action) {
    return PendingIntent.getService(this, action.hashCode(),
        new Intent(this, ShareService.class).setAction(action),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private PendingIntent openApp() {
    Intent i = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * With a link but no projection, the standby layout offers Turn off. In every other case the
   * sharing layout offers Stop sharing.
   */
  private Notification note(String text) {
    if (projection == null && link != null) return new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_menu_share)
        .setContentTitle("Corridor: reachable").setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setOngoing(true).setContentIntent(openApp())
        .addAction(new Notification.Action.Builder(
            Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
            "Turn off", self(ACTION_TURN_OFF)).build())
        .build();
    Notification.Action stop = new Notification.Action.Builder(
        Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
        "Stop sharing", self(ACTION_STOP)).build();
    return new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_menu_share)
        .setContentTitle("Corridor: sharing is on").setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text)) // long text must not truncate silently
        .setOngoing(true).setContentIntent(openApp())
        .addAction(stop).build();
  }

  /**
   * The text is remembered even when not posted, so foregroundTypes can rebuild the same note.
   */
  private void updateNote(String text) {
    // Remember the line, so the notification can be rebuilt for a foreground *type*
    // without the caller restating it.
    noteText = text;
    // Only the running service posts its notification.
    if (current == this)
      getSystemService(NotificationManager.class).notify(NOTE, note(text));
  }

  /**
   * Example: "123456789" becomes "123 456 789". Any other length is returned unchanged.
   */
  private static String fmtId(String id) {
    return id.length() == 9 ? id.substring(0, 3) + " " + id.substring(3, 6) + " " + id.substring(6) : id;
  }

  // ---- Platform implementation ----

  // The name this phone shows up as; the maker is left out when the model already starts with it.
  @Override public String hostname() {
    // Example: make "abc" with model "Phone 7" gives "Abc Phone 7"; model "ABC Phone 7" already
    // starts with the make, so it is used alone.
    String make = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    String model = Build.MODEL == null ? "Android phone" : Build.MODEL;
    if (make.isEmpty() || model.toLowerCase().startsWith(make.toLowerCase())) return model;
    return Character.toUpperCase(make.charAt(0)) + make.substring(1) + " " + model;
  }

  @Override public String os() { return "Android " + Build.VERSION.RELEASE; }

  /** The installed app's own version. */
  @Override public String version() {
    // Returns "" if the package info can't be found.
    try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
    catch (android.content.pm.PackageManager.NameNotFoundException e) { return ""; }
  }

  /** What this phone presents — the (possibly scaled) capture size, not the panel's full
      resolution, since that is what the viewer actually sees. */
  @Override public int[] screenSize() { return new int[]{ width, height }; }

  /** Block the signalling thread until the person decides what we are allowed to do. */
  @Override
  public boolean approve(String name, String account, String ip, String sas) {
    // The whole exchange holds askLock. wait() releases it, so answer() can get in while this
    // waits.
    synchronized (askLock) {
      // Cleared so a decision left from an earlier request can't decide this one.
      answer = null;
      // The nanoTime key lets the console tell one request from the next.
      asking = Json.obj("key", Long.toString(System.nanoTime()),
          "name", name, "account", account, "ip", ip, "sas", sas);
      String who = name + (account.isEmpty() ? "" : " (" + account + ")");
      String question = who + " wants to see this phone's screen. Code " + sas
          + ": it should match theirs.";

      Notification n = new Notification.Builder(this, CHANNEL_ASK)
          .setSmallIcon(android.R.drawable.ic_menu_share)
          .setContentTitle("Let them see your screen?")
          .setContentText(question)
          .setStyle(new Notification.BigTextStyle().bigText(question))
          .setContentIntent(openApp())
          .setCategory(Notification.CATEGORY_CALL)
          .setAutoCancel(true)
          .setTimeoutAfter(ASK_TIMEOUT_MS)
          .addAction(new Notification.Action.Builder(
              // Without a projection yet, Allow goes through the app to get the screen grant.
              Icon.createWithResource(this, android.R.drawable.ic_menu_view), "Allow",
                 projection == null ? allowAndShare() : self(ACTION_ACCEPT)).build())
          .addAction(new Notification.Action.Builder(
              Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
              "Decline", self(ACTION_DECLINE)).build())
          .build();
      // Without a projection, Allow goes through the app to get the grant; with one, it answers
      // directly.
      getSystemService(NotificationManager.class).notify(ASK, n);

      // Wait only as long as the notification is itself allowed to stay.
      long deadline = System.currentTimeMillis() + ASK_TIMEOUT_MS;
      // The loop survives early wakeups and recomputes the time left each pass. Math.max(1, …)
      // keeps the argument from reaching 0, because wait(0) would wait with no limit.
      try { while (answer == null && System.currentTimeMillis() < deadline)
              askLock.wait(Math.max(1, deadline - System.currentTimeMillis())); }
      catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      // A timeout or interrupt leaves answer null, which is a refusal.
      boolean ok = Boolean.TRUE.equals(answer);
      // asking is cleared while still holding the lock, so a late answer() finds nothing to
      // answer.
      asking = null;
      getSystemService(NotificationManager.class).cancel(ASK);
      return ok;
    }
  }

  /** Ask the link for a new one-time password and refresh the note. */
  void newPassword() {
    // Only the "ready" note shows the password, and not while presenting, whose note stays; the
    // session, transcript and audio are left alone.
    HostLink l = link; if (l != null) l.newPassword();
    if (l != null && "ready".equals(state) && l.meeting() == null) updateNote(readyNote(l));
  }

  /** The "ready" note: standby text without a projection, else the ID and password. */
  private String readyNote(HostLink l) {
    return projection == null ? standbyText()
        : "Ready. ID " + fmtId(l.deviceId()) + ", password " + l.oneTimePassword();
  }

  /** Answer the pending request, from the notification buttons or the console. */
  void answer(boolean allow) {
    synchronized (askLock) {
      // Answers with no request pending are dropped.
      if (asking == null) return;
      answer = allow;
      askLock.notifyAll();
    }
  }

  /**
   * Each call takes one snapshot of encoder, because the main thread may clear it between a check
   * and the use.
   */
  @Override public void startVideo(HostLink.VideoSink sink) { ScreenEncoder e = encoder; if (e != null) e.start(sink); }
  @Override public void stopVideo() { ScreenEncoder e = encoder; if (e != null) e.pause(); }
  @Override public void videoQuality(double q) { ScreenEncoder e = encoder; if (e != null) e.setQuality(q); }
  @Override public void requestKeyframe() { ScreenEncoder e = encoder; if (e != null) e.requestKeyframe(); }

  /**
   * The link gets only id, name and size of each shared file.
   */
  @Override public java.util.List<java.util.Map<String,Object>> sharedFiles() {
    java.util.List<java.util.Map<String,Object>> out = new java.util.ArrayList<>();
    for (java.util.Map<String,Object> e : SharedFiles.list(this))
      out.add(Json.obj("id", e.get("id"), "name", e.get("name"), "size", e.get("size")));
    return out;
  }

  @Override public java.io.InputStream openShared(String id) throws java.io.IOException {
    // Looked up by id among the files the user shared.
    android.net.Uri uri = SharedFiles.uri(this, id);
    // A file that is no longer shared, or whose content can't be opened, fails with an
    // IOException.
    java.io.InputStream in = uri == null ? null : getContentResolver().openInputStream(uri);
    if (in == null) throw new java.io.IOException("That file isn't shared any more.");
    return in;
  }

  @Override public HostLink.FileSink receiveFile(String name, long size) throws java.io.IOException {
    // The name is cleaned once and used for saving, the toast and the returned path.
    String clean = Downloads.cleanName(name);
    // Bytes go to a temporary .part file in the cache, buffered 64 KiB at a time (1 << 16 =
    // 65536).
    java.io.File part = java.io.File.createTempFile("received", ".part", getCacheDir());
    java.io.OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(part), 1 << 16);
    return new HostLink.FileSink() {
      @Override public void write(byte[] bytes, int offset, int count) throws java.io.IOException {
        out.write(bytes, offset, count);
      }
      @Override public String finish() throws java.io.IOException {
        // The temporary file is deleted even when saving fails; a failure skips the toast and
        // propagates.
        try {
          out.close();
          Downloads.save(ShareService.this, part, clean, null);
        } finally { part.delete(); }
        message("Saved " + clean + " to Downloads/Corridor");
        return "Download/Corridor/" + clean;
      }
      // Close errors are ignored so the temporary file is always deleted.
      @Override public void abort() { try { out.close(); } catch (java.io.IOException ignored) { } part.delete(); }
    };
  }

  @Override public void status(String s, String d) {
    // The quick settings tile shows the state; refresh it on transitions.
    if (!s.equals(state)) ShareTile.refresh(this);
    // A null detail becomes "".
    state = s; detail = d == null ? "" : d;
    HostLink link = this.link;
    switch (s) {
      case "ready":
        CrashReports.upload(this);
        // Registered and quiet: a pending present() was waiting for this.
        if (main != null) main.post(this::maybePresent);
        // The grant was for one viewer: their session is over, so capture stops.
        if (forOneViewer && projection != null && main != null) {
          forOneViewer = false;
          main.post(this::endProjection);
        }
        // Leaving a session clears the viewer, any switch offer and its notification, and all
        // audio.
        viewer = ""; switching = null;
        getSystemService(NotificationManager.class).cancel(SWITCH);
        audio.stopAll();
        viewerTalking = false; soundAsked = false;
        // The microphone is off now; restate the foreground types.
        if (main != null) main.post(this::foregroundTypes);
        if (link != null) updateNote(readyNote(link));
        break;
      case "live":
        // In "live", the detail text is the viewer's name.
        viewer = detail;
        // Each session starts with an empty transcript.
        synchronized (chatLog) { chatLog.clear(); }
        // The note says the viewer can touch only when the control service is running and control
        // is allowed.
        updateNote("Sharing your screen with " + detail
            + (controlAvailable() && controlAllowed() ? ". They can see it and tap and type." : ". They can see it but not touch it."));
        break;
      case "removed":
        // This installation was removed on the server: stop everything.
        main.post(this::stopSharing);
        break;
      // Any other state shows its detail, or a connecting line when the detail is empty.
      default: updateNote(detail.isEmpty() ? "Connecting to Corridor…" : detail);
    }
  }

  /**
   * Toasts must be shown on the main thread, so callers on any thread go through this post.
   */
  @Override public void message(String text) { main.post(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show()); }

  // Whether the user lets the viewer use files, the clipboard or audio.
  @Override public boolean allowed(String what) { return permAllowed(this, what); }

  @Override public void clipboard(String text) {
    // The viewer sent text for this phone's clipboard.
    main.post(() -> {
      android.content.ClipboardManager cm = getSystemService(android.content.ClipboardManager.class);
      cm.setPrimaryClip(android.content.ClipData.newPlainText("Corridor", text));
      Toast.makeText(this, "Copied from " + (viewer.isEmpty() ? "the viewer" : viewer), Toast.LENGTH_SHORT).show();
    });
  }

  /** The viewer offers to switch sides. The user answers in the app; unanswered, the
   *  offer is declined after forty seconds. */
  @Override public void switchOffer(String name, String device, String callback) {
    // An empty name is shown as "They".
    String who = name.isEmpty() ? "They" : name;
    // "swap" keeps the viewer's callback for whoever accepts in the app.
    switching = Json.obj("key", Long.toString(System.nanoTime()),
        "name", who, "device", device, "swap", callback);
    String text = who + " wants to switch sides: you'd see and control their computer, "
        + "and they'd stop seeing this phone.";
    Notification n = new Notification.Builder(this, CHANNEL_ASK)
        .setSmallIcon(android.R.drawable.ic_menu_share)
        .setContentTitle("Switch sides?").setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setContentIntent(openApp()).setAutoCancel(true).setTimeoutAfter(40_000).build();
    getSystemService(NotificationManager.class).notify(SWITCH, n);
    message(text + " Open Corridor to answer.");
    // An ignored notification is a decline, and the state behind it must not outlive it.
    java.util.Map<String,Object> mine = switching;
    // The 40-second timer matches the notification timeout. It declines only if this same offer is
    // still pending.
    main.postDelayed(() -> { if (switching == mine) declineSwitch(); }, 40_000);
  }

  /** This phone's ID and a fresh link, as JSON, while registered; else null. */
  static String switchLink() {
    // Returns null unless the link has a device id and the state is "ready" or "live".
    ShareService s = current;
    HostLink l = s == null ? null : s.link;
    if (l == null || l.deviceId().isEmpty()) return null;
    if (!"ready".equals(state) && !"live".equals(state)) return null;
    return Json.write(Json.obj("id", l.deviceId(),
        "link", l.newLink()));
  }

  /** Take the pending switch and end this session. Returns the offer, or null if none. */
  java.util.Map<String,Object> acceptSwitch() {
    // The offer is taken and cleared first, so a second call returns null and ends nothing.
    java.util.Map<String,Object> s = switching; switching = null;
    getSystemService(NotificationManager.class).cancel(SWITCH);
    if (s == null) return null;
    // The session ends with reason "switched" only when an offer existed.
    if (link != null) link.endSession("switched");
    return s;
  }

  /** Refuse the pending switch and tell the viewer. */
  void declineSwitch() {
    // Without a pending offer, nothing is sent to the viewer.
    if (switching == null) return;
    switching = null;
    getSystemService(NotificationManager.class).cancel(SWITCH);
    if (link != null) link.declineSwitch();
  }

  @Override public boolean audioAvailable() { return true; }

  @Override public void audioAllowed(boolean ok) {
    // Only a withdrawal acts: it stops all audio, clears both audio flags and drops the microphone
    // foreground type.
    if (!ok) {
      audio.stopAll(); viewerTalking = false; soundAsked = false;
      main.post(this::foregroundTypes);
    }
  }

  @Override public void voice(byte[] bytes) { audio.play(bytes); }

  @Override public void viewerTalking(boolean talking) {
    // The hint appears only when talking starts, not on every repeat.
    if (talking && !viewerTalking)
      message((viewer.isEmpty() ? "They" : viewer) + " is talking to you. Tap Talk so they can hear you too.");
    viewerTalking = talking;
    // When they stop talking, playback of their voice stops.
    if (!talking) audio.stopPlayback();
  }

  @Override public void viewerWantsSound(boolean on) {
    // Turning sound off acts at once. If sound is already on, the link is just told so. Otherwise
    // the user is only asked, because sound needs a tap here.
    if (!on) { soundAsked = false; setSound(false); return; }
    if (audio.soundOn()) { if (link != null) link.audioState(audio.micOn(), true, null); return; }
    soundAsked = true;
    message((viewer.isEmpty() ? "They" : viewer) + " would like to hear this phone's sound: tap Share sound to let them.");
  }

  /** Turn the microphone on or off. Returns "" or the reason it failed. */
  String setMic(boolean on) {
    // Checks run in order: the audio grant, then a live session or meeting to hear it.
    if (on && !permAllowed(this, "audio")) return "Talk and sound are switched off for this phone.";
    String err = "";
    if (on) {
      if (link == null || (!link.live() && link.meeting() == null)) return "Nobody is connected.";
      // The microphone type is declared before capture starts, because Android lets a foreground
      // service use the microphone only with that type.
      foregroundTypes(true);
      try { audio.startMic(); }
      catch (Exception e) { err = "Couldn't use the microphone: " + e.getMessage(); }
    } else audio.stopMic();
    // Restated from the real microphone state, so a failed start drops the type again.
    foregroundTypes();
    // The meeting or viewer is told the new state along with any error.
    audioChanged(err);
    return err;
  }

  /** The phone's sound. Android only supplies it through this screen's projection, so
   *  there has to be one. */
  String setSound(boolean on) {
    // The same checks as setMic run first; sound then needs a projection as well.
    if (on && !permAllowed(this, "audio")) return "Talk and sound are switched off for this phone.";
    String err = "";
    if (on) {
      if (link == null || (!link.live() && link.meeting() == null)) return "Nobody is connected.";
      if (projection == null) return "Nobody is connected.";
      try { audio.startSound(projection); }
      catch (Exception e) { err = "Couldn't share the phone's sound: " + e.getMessage(); }
    } else audio.stopSound();
    // Whether sound was turned on or off, the viewer's request counts as handled.
    soundAsked = false;
    audioChanged(err);
    return err;
  }

  private void audioChanged(String err) {
    // A meeting hears only whether any audio is on; a viewer hears mic and sound separately, plus
    // any error.
    HostLink l = link; MeetingLink m = l == null ? null : l.meeting();
    if (m != null) m.audioOn(audio.micOn() || audio.soundOn());
    else if (l != null) l.audioState(audio.micOn(), audio.soundOn(), err.isEmpty() ? null : err);
  }

  /** Restate the foreground service types: media projection while sharing, plus the
   *  microphone while it is on; standby otherwise. */
  private void foregroundTypes() { foregroundTypes(audio.micOn()); }
  private void foregroundTypes(boolean micNeeded) {
    // Only the current instance restates its foreground types.
    if (current != this) return;
    // With no projection, the service falls back to the standby foreground type.
    if (projection == null) { standbyForeground(); return; }
    int types = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
    // The microphone type is added only from API 30.
    if (micNeeded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) types |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    // The remembered note text is reused; a failure is recorded, not thrown.
    try { startForeground(NOTE, note(noteText), types); }
    catch (RuntimeException e) { CrashReports.record(this, e, "foreground service type", "error"); }
  }

  /**
   * After a stream fails, the foreground types are restated, the user is told, and the link gets
   * the current audio state with the reason.
   */
  private void audioFailed(int stream, String reason) {
    if (main != null) main.post(this::foregroundTypes);
    // Stream 0 is the microphone.
    message((stream == 0 ? "The microphone stopped: " : "Sharing the phone's sound stopped: ") + reason);
    HostLink l = link; if (l != null) l.audioState(audio.micOn(), audio.soundOn(), reason);
  }

  @Override public boolean controlAvailable() { return ControlService.current != null; }
  @Override public boolean controlAllowed() { return controlAllowed(this); }

  @Override public void input(java.util.Map<String, Object> op) {
    // Input is handled on the main thread.
    PhoneInput local = input;
    // The current PhoneInput is captured now and handed the op on the main thread. Before the
    // first measure(), ops are dropped.
    if (local != null) main.post(() -> local.handle(op));
  }

  // ANDROID_ID, app-scoped.
  @Override public String recoveryKey() {
    // Settings.Secure.ANDROID_ID is scoped to the app's signing key; null becomes "".
    String v = android.provider.Settings.Secure.getString(getContentResolver(),
        android.provider.Settings.Secure.ANDROID_ID);
    return v == null ? "" : v;
  }

  /**
   * Reads the "share" preferences that setUp opened, returning null when the key is absent.
   */
  @Override public String load(String key) { return prefs.getString(key, null); }
  @Override public void save(String key, String value) {
    // A null value removes the key instead of storing it.
    if (value == null) prefs.edit().remove(key).apply();
    else prefs.edit().putString(key, value).apply();
  }

  /**
   * The service is only ever started, never bound.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
