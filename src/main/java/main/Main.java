/*
 * Runs a JavaFX desktop music player: a two-column window shows the current title, folder and
 * remaining time on the left, and on the right a brand panel, a 3x3 Quick Start grid and a
 * text-to-speech pane that take turns in one slot. Background threads pull content from the active
 * playlist through nextPlay and music, and hand it to play, which swaps the single shared
 * MediaPlayer under playerLock. End of media, a watchdog timer and a schedule-change timer all
 * lead back to music. The volatile fields mediaPlayer, MP3PlayStatus, manualPlaying and
 * lastListUuid are shared between the FX thread, the timer threads and short-lived worker threads.
 */
package main;

import data.List;
import data.LoginInfo;
import data.PlayContent;
import data.PlayInfo;
import data.PlayList;
import data.QuickStart;

import helpers.DownloadManager;
import helpers.Logging;
import helpers.StartingProgram;
import helpers.TextToSpeech;

import java.awt.Desktop;
import java.awt.SystemTray;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;

public class Main extends Application {

    /**
     * Read once when the object is built; supplies the company image URL, device location and
     * company name that the right column shows.
     */
    private LoginInfo deviceInfo = Login.getDeviceInfo();

    /**
     * status shows the current title, status2 the folder or a user message, and time the
     * countdown; each is changed only through the setStatus and setTime helpers, which post to the
     * FX thread.
     */
    public Label status = new Label("Acme");
    public Label status2 = new Label("Java Music Player");
    public Label time = new Label("Bir sıkıntı durumunda aşağıdaki bilgileri kullanınız");
    public Label status3 = new Label(System.getProperty("dijitalsanat.version"));

    /**
     * Gate for all playback: music, play, playQuickStart, textToSpeech and checkScheduleChange do
     * nothing while it is false. It starts as the negation of StartingProgram.checkv3isInstalled,
     * and the v3CheckTimer keeps it in step with that check.
     */
    private volatile boolean MP3PlayStatus = !StartingProgram.checkv3isInstalled();
    private volatile MediaPlayer mediaPlayer;

    /**
     * Counts consecutive watchdog ticks that saw MediaPlayer.Status.UNKNOWN; any other status
     * resets it to 0.
     */
    private int unknownTicks = 0;

    /**
     * Added to the scene root so each new MediaPlayer has a view; it is rebound on the FX thread
     * in play.
     */
    private MediaView mediaView;
    private Helper helper = new Helper();

    /**
     * All three timers are daemon timers, so they do not keep the JVM alive by themselves.
     */
    private Timer v3CheckTimer;
    private Timer watchdogTimer;
    private Timer scheduleTimer;

    // Serializes disposal of the player so the HALTED watchdog can't dispose a
    // MediaPlayer that another thread is currently handing over to music()
    private final Object playerLock = new Object();

    // True while the current song was started manually (Quick Start or text to speech);
    // schedule changes then don't cut it off
    private volatile boolean manualPlaying = false;

    // Playlist UUID observed last tick; used to detect schedule changes
    private volatile String lastListUuid = null;
    // Last rendered Quick Start hash; the buttons are only re-rendered when it changes
    private volatile String quickStartHash = null;

    private VBox brandInfo;

    private GridPane qsScreen;
    private VBox ttsPane;
    private TextArea ttsText;
    private Button qsToggle;

    // Key 1-9 (index 1..9); index 0 unused
    private final Button[] qsButtons = new Button[10];
    /**
     * Parallel to qsButtons: the same index 1..9 addresses a button, its number label and its
     * description label.
     */
    private final Label[] qsNumbers = new Label[10];
    private final Label[] qsDescriptions = new Label[10];

    // Key (1-9) currently playing via Quick Start; -1 = none
    private int playingQsKey = -1;

    /**
     * Builds the whole scene first, then starts playback on a worker thread and starts the two
     * periodic timers. The playback start needs its own thread because nextPlay may loop with
     * sleeps until content appears, which would freeze the FX thread.
     */
    @Override
    public void start(Stage primaryStage) {

        primaryStage.setResizable(false);

        StackPane root = new StackPane();

        Helper.applyStyle(root);
        root.setBackground(new Background(new BackgroundFill(Color.web("#F24405"), CornerRadii.EMPTY, Insets.EMPTY)));

        VBox leftCol = new VBox(0);
        leftCol.setAlignment(Pos.CENTER);
        leftCol.setPrefWidth(400);

        // --- Logo ---
        try (InputStream logoStream = getClass().getResourceAsStream("/hydw/hydw-white@3x.png")) {
            assert logoStream != null;
            Image image = new Image(logoStream);
            ImageView imageView = new ImageView(image);
            imageView.setFitWidth(320);
            imageView.setFitHeight(90);
            imageView.setPreserveRatio(true);
            imageView.setSmooth(true);
            VBox.setMargin(imageView, new Insets(0, 0, 48, 0));
            leftCol.getChildren().add(imageView);
        } catch (Exception e) {
            System.err.println("Logo can not loaded!");
        }

        // --- Status bilgi kutusu ---
        VBox infoBox = new VBox(2);
        infoBox.setMaxWidth(320);
        infoBox.setAlignment(Pos.CENTER);
        infoBox.setStyle("-fx-border-color: white; -fx-border-style: dashed; -fx-border-width: 1; -fx-padding: 16;");

        status.setTextFill(Color.web("#9EF8EE"));
        status.setStyle("-fx-font-size: 13px; -fx-text-alignment: center;");
        status.setWrapText(true);
        status.setMaxWidth(288);
        status.setAlignment(Pos.CENTER);

        status2.setTextFill(Color.web("#F28322"));
        status2.setStyle("-fx-font-size: 13px; -fx-text-alignment: center;");
        status2.setWrapText(true);
        status2.setMaxWidth(288);
        status2.setAlignment(Pos.CENTER);

        time.setTextFill(Color.web("#9EF8EE"));
        time.setStyle("-fx-font-size: 13px; -fx-text-alignment: center;");
        time.setAlignment(Pos.CENTER);

        infoBox.getChildren().addAll(status, status2, time);
        leftCol.getChildren().add(infoBox);

        // --- QS buton (sol kolon) ---
        qsToggle = createButton("QS (Quick Start)", 320, false);
        VBox.setMargin(qsToggle, new Insets(16, 0, 0, 0));
        qsToggle.setOnAction(e -> toggleQuickStart());
        leftCol.getChildren().add(qsToggle);

        // --- Right column ---
        VBox rightCol = new VBox(0);
        rightCol.setAlignment(Pos.CENTER);
        rightCol.setPrefWidth(400);

        // --- Marka logosu ve marka isimleri ---
        ImageView brandLogoView = new ImageView();
        brandLogoView.setFitWidth(200);
        brandLogoView.setFitHeight(50);
        brandLogoView.setPreserveRatio(true);
        brandLogoView.setSmooth(true);
        brandLogoView.setCache(true);

        // The company image is fetched from a URL on the FX thread during startup; any failure
        // leaves the view empty instead of stopping startup.
        try {
            URL url = new URL(deviceInfo.getCompanyImg());
            BufferedImage companyImage = ImageIO.read(url);
            brandLogoView.setImage(SwingFXUtils.toFXImage(companyImage, null));
        } catch (Exception ignored) {}

        Label musicPlayerNameLbl = new Label(deviceInfo.getDeviceLocation());
        musicPlayerNameLbl.setTextFill(Color.web("#000"));
        musicPlayerNameLbl.setStyle("-fx-font-size: 13px; -fx-font-weight: bold;");

        Label brandNameLbl = new Label(deviceInfo.getCompanyName());
        brandNameLbl.setTextFill(Color.web("#000"));
        brandNameLbl.setStyle("-fx-font-size: 13px; -fx-font-weight: bold;");

        VBox labelsBox = new VBox(0);
        labelsBox.setAlignment(Pos.CENTER);
        labelsBox.getChildren().addAll(musicPlayerNameLbl, brandNameLbl);

        // --- İletişim butonları ---
        Button whatsappBtn = createContactButton("Acme WhatsApp");
        Button emailBtn = createContactButton("Acme Email");
        Button websiteBtn = createContactButton("Acme Web Site");

        // Each contact button asks the desktop to open its target; failures, such as a platform
        // without Desktop browse support, are silently ignored.
        whatsappBtn.setOnAction(e -> {
            try { Desktop.getDesktop().browse(new URI("https://wa.me/900000000000")); }
            catch (Exception ignored) {}
        });
        emailBtn.setOnAction(e -> {
            try { Desktop.getDesktop().browse(new URI("mailto:info@acme.example")); }
            catch (Exception ignored) {}
        });
        websiteBtn.setOnAction(e -> {
            try { Desktop.getDesktop().browse(new URI("https://acme.example")); }
            catch (Exception ignored) {}
        });

        // Only opens the text-to-speech pane; the speech itself starts from that pane's send
        // button.
        Button ttsBtn = createContactButton("Metinden Sese (Text to Speech)");
        ttsBtn.setOnAction(e -> openTextToSpeech());

        VBox buttonsBox = new VBox(6.4);
        buttonsBox.setAlignment(Pos.CENTER);
        buttonsBox.getChildren().addAll(whatsappBtn, emailBtn, websiteBtn, ttsBtn);

        brandInfo = new VBox(24);
        brandInfo.setMaxWidth(300);
        brandInfo.setAlignment(Pos.CENTER);
        brandInfo.getChildren().addAll(brandLogoView, labelsBox, buttonsBox);

        // --- Quick Start ekranı (9 buton) ---
        qsScreen = createQuickStartScreen();

        // --- Text to Speech modal ---
        ttsPane = createTextToSpeechPane();

        // Üç ekran aynı yeri paylaşır; yalnızca görünür olan gösterilir
        StackPane rightStack = new StackPane(brandInfo, qsScreen, ttsPane);
        rightCol.getChildren().add(rightStack);

        HBox mainLayout = new HBox();
        mainLayout.setAlignment(Pos.CENTER);
        mainLayout.getChildren().addAll(leftCol, rightCol);

        root.getChildren().add(mainLayout);

        status3.setTextFill(Color.web("#000"));
        status3.setStyle("-fx-font-size: 16px;");
        StackPane.setAlignment(status3, Pos.BOTTOM_RIGHT);
        StackPane.setMargin(status3, new Insets(0, 5, 5, 0));
        root.getChildren().add(status3);

        mediaView = new MediaView();
        root.getChildren().add(mediaView);

        primaryStage.getIcons().add(new Image(getClass().getResource("/hydw/hydw-icon-square-white-red-256.png").toString()));
        primaryStage.setTitle("Acme Music Player");
        Scene scene = new Scene(root, 800, 400);
        // An event filter runs in the capture phase, before a focused button or other control can
        // consume the typed key.
        scene.addEventFilter(KeyEvent.KEY_TYPED, this::onKeyTyped);
        primaryStage.setScene(scene);
        primaryStage.show();

        // Keeps the JavaFX runtime alive after the window is hidden, which the tray-hide behaviour
        // below depends on.
        Platform.setImplicitExit(false);
        primaryStage.setIconified(false);
        Tray.stage = primaryStage;

        // With tray support the window is shown and then hidden at once, so the app starts in the
        // tray.
        if (SystemTray.isSupported()) {
            primaryStage.hide();
        }

        // The close request is consumed, so the window is never closed here: it is hidden to the
        // tray, or minimised when there is no tray.
        primaryStage.setOnCloseRequest(event -> {
            event.consume();
            if (SystemTray.isSupported()) {
                primaryStage.hide();
            } else {
                primaryStage.setIconified(true);
            }
        });

        // Playback starts off the FX thread; initPlayer also creates the watchdog timer.
        new Thread(() -> initPlayer()).start();

        v3CheckTimer = new Timer(true);
        // Checks every 5 s from time zero. When the check turns true, playback is disabled and the
        // current player is stopped but not disposed. When it turns false, playback is re-enabled
        // and initPlayer restarts it on a new thread, which also recreates the watchdog.
        v3CheckTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (MP3PlayStatus) {
                    if(StartingProgram.checkv3isInstalled()) {
                        MP3PlayStatus = false;
                        MediaPlayer mp = mediaPlayer;
                        if (mp != null) mp.stop();
                    }
                }

                if (!MP3PlayStatus) {
                    if (!StartingProgram.checkv3isInstalled()) {
                        MP3PlayStatus = true;
                        new Thread(() -> initPlayer()).start();
                    }
                }
            }
        }, 0, 5000);

        // Playlist ve Quick Start değişikliklerini her 5 sn'de yakala
        scheduleTimer = new Timer(true);
        scheduleTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkScheduleChange();
                refreshQuickStartButtons();
            }
        }, 5000, 5000);

    }

    /**
     * Builds keys 1..9 in a 3x3 grid, with column (i-1)%3 and row (i-1)/3. For example, key 5
     * lands at column 1, row 1 (the centre) and key 7 at column 0, row 2. Each button stores its
     * controls in the arrays so they can be restyled and relabelled later.
     */
    private GridPane createQuickStartScreen() {
        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(16);
        grid.setAlignment(Pos.CENTER);
        grid.setMaxWidth(350);

        for (int i = 1; i <= 9; i++) {
            final int key = i;

            Label number = new Label(String.valueOf(i));
            number.setStyle("-fx-font-weight: bold;");

            Label description = new Label("-");
            description.setWrapText(true);
            description.setTextAlignment(TextAlignment.CENTER);
            description.setAlignment(Pos.CENTER);
            description.setMaxWidth(94);
            description.setMaxHeight(72);

            VBox content = new VBox(0, number, description);
            content.setAlignment(Pos.CENTER);

            Button b = new Button();
            b.setGraphic(content);
            // GRAPHIC_ONLY shows the number/description VBox instead of the empty button text.
            b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            b.setPrefWidth(106);
            b.setMinHeight(56);
            // An unbounded max height lets a row grow with a longer wrapped description.
            b.setMaxHeight(Double.MAX_VALUE);
            b.setOnAction(e -> playQuickStart(key));

            qsButtons[i] = b;
            qsNumbers[i] = number;
            qsDescriptions[i] = description;
            styleQsButton(i, false);
            grid.add(b, (i - 1) % 3, (i - 1) / 3);
        }

        grid.setVisible(false);
        return grid;
    }

    /**
     * Playing uses a blue background with white text; idle uses a white background with black
     * text. The null check covers indexes with no button, such as 0.
     */
    private void styleQsButton(int key, boolean playing) {
        Button b = qsButtons[key];
        if (b == null) return;
        b.setStyle((playing ? "-fx-background-color: #17a5ff;" : "-fx-background-color: #fff;") +
                " -fx-font-size: 16px; -fx-background-radius: 16; -fx-padding: 4 6 4 6;");
        Color fill = Color.web(playing ? "#fff" : "#000");
        qsNumbers[key].setTextFill(fill);
        qsDescriptions[key].setTextFill(fill);
    }

    // Mavi highlight'ı playingQsKey üzerinden yönetir
    private void setPlayingQsKey(int key) {
        // All reads and writes of playingQsKey happen inside runLater, so only the FX thread
        // touches it. The old key is restyled first, and passing -1 simply clears every highlight.
        Platform.runLater(() -> {
            if (playingQsKey > 0) styleQsButton(playingQsKey, false);
            playingQsKey = key;
            if (key > 0) styleQsButton(key, true);
        });
    }

    /**
     * Opening clears quickStartHash so that refreshQuickStartButtons cannot return early and
     * always re-renders; opening or closing the grid also hides the text-to-speech pane.
     */
    private void toggleQuickStart() {
        boolean open = !qsScreen.isVisible();
        qsScreen.setVisible(open);
        brandInfo.setVisible(!open);
        ttsPane.setVisible(false);
        qsToggle.setText(open ? "< Geri (Back)" : "QS (Quick Start)");
        if (open) {
            quickStartHash = null;
            refreshQuickStartButtons();
        }

        Logging.recordLog("Clicked QS");

    }

    // Yalnızca QS değiştiğinde düğmeleri güncelle
    private void refreshQuickStartButtons() {
        // Called from the schedule timer thread and from the FX thread via toggleQuickStart. It
        // fetches PlayInfo on the calling thread and only posts the label updates to the FX
        // thread.
        PlayInfo info = helper.getPlayInfo();
        QuickStart qs = info != null ? info.getQuickStart() : null;

        // A missing Quick Start hashes to "", which differs from the initial null. The first call
        // therefore still renders, showing "-" on every key with all buttons disabled.
        String hash = qs != null ? String.valueOf(qs.getHash()) : "";
        if (hash.equals(quickStartHash)) return;
        quickStartHash = hash;

        Platform.runLater(() -> {
            for (int i = 1; i <= 9; i++) {
                QuickStart.Key k = qs != null ? qs.getKey(i) : null;
                qsDescriptions[i].setText(k != null && k.description != null && !k.description.isEmpty()
                        ? k.description
                        : "-");
                // A button is disabled only when its key is undefined; a key with a blank
                // description still shows "-" but stays clickable.
                qsButtons[i].setDisable(k == null);
            }
        });
    }

    private void playQuickStart(int key) {
        // The click is logged before the playback gate, so it is recorded even while playback is
        // disabled.
        Logging.recordLog("Clicked QS Number: " + key);

        if (!MP3PlayStatus) {
            return;
        }

        // Runs on a worker thread because fetching PlayInfo and starting a download stay off the
        // FX thread.
        new Thread(() -> {
            PlayInfo info = helper.getPlayInfo();
            if (info == null) {
                return;
            }

            QuickStart qs = info.getQuickStart();
            QuickStart.Key k = qs != null ? qs.getKey(key) : null;
            if (k == null) {
                return;
            }

            PlayContent content = info.getQuickStartContent(key);
            // Content that has not been downloaded yet starts a sync and asks the user to wait;
            // this method does not retry, so the key must be pressed again later.
            if (content == null) {
                setStatus2("Quick Start #" + key + " henüz indirilmedi, lütfen bekleyiniz.");
                DownloadManager.sync(info);
                return;
            }

            // The folder is used only for the status line; without it the label falls back to
            // "Quick Start".
            PlayList folder = info.getPlayList(qs.getFolderUuid());
            try {
                play(content, "Quick Start - #" + key + " - " + k.description,
                        folder != null ? folder.getDisplayName() : "Quick Start", true);
                // The highlight is set only after play returns without throwing; manual=true keeps
                // schedule changes from cutting this song off.
                setPlayingQsKey(key);
            } catch (Exception e) {
                Logging.recordLog(e);
            }
        }).start();
    }

    private VBox createTextToSpeechPane() {
        Label label = new Label("Seslendirilecek metin");
        label.setTextFill(Color.web("#000"));
        label.setStyle("-fx-font-size: 16px;");

        ttsText = new TextArea();
        ttsText.setWrapText(true);
        ttsText.setPrefHeight(100);
        ttsText.setMinHeight(100);
        ttsText.setStyle("-fx-font-size: 16px;");

        Button send = createButton("Seslendir ve Yayına Ver", 328, false);
        // Appended after the base style, so these background and text-fill values override the
        // white and black ones set in createButton.
        send.setStyle(send.getStyle() + "-fx-background-color: #000; -fx-text-fill: #fff;");
        send.setOnAction(e -> {
            // The text is read before closeTextToSpeech clears the area; swapping these two lines
            // would always send an empty string.
            String text = ttsText.getText();
            closeTextToSpeech();
            Logging.recordLog("Clicked Text to Speech button");
            textToSpeech(text);
        });

        Button cancel = createButton("Vazgeç", 328, false);
        cancel.setOnAction(e -> closeTextToSpeech());

        VBox pane = new VBox(10, label, ttsText, send, cancel);
        pane.setAlignment(Pos.CENTER_LEFT);
        pane.setPadding(new Insets(16));
        pane.setMaxWidth(360);
        pane.setPrefHeight(400);
        pane.setStyle("-fx-background-color: rgba(255,255,255,0.9);");
        pane.setVisible(false);
        return pane;
    }

    private void openTextToSpeech() {
        ttsPane.setVisible(true);
        ttsText.requestFocus();

        Logging.recordLog("Clicked Text to Speech modal button");
    }

    private void closeTextToSpeech() {
        ttsPane.setVisible(false);
        ttsText.clear();
    }

    private void textToSpeech(String text) {
        // Empty or whitespace-only text is ignored without any message.
        if (!MP3PlayStatus || text == null || text.trim().isEmpty()) return;

        setStatus2("Anons hazırlanıyor...");

        new Thread(() -> {
            // Audio is produced on a worker thread. A null result means failure, and
            // TextToSpeech.getLastError supplies the message shown in status2.
            PlayContent content = TextToSpeech.getAudio(text);
            if (content == null) {
                setStatus2(TextToSpeech.getLastError());
                return;
            }
            try {
                // Played as manual, so a playlist switch does not interrupt the announcement; the
                // next song comes through end of media.
                play(content, content.getName(), "TextToSpeech", true);
            } catch (Exception e) {
                Logging.recordLog(e);
            }
        }).start();
    }

    private void onKeyTyped(KeyEvent event) {
        // While the text-to-speech pane is open, keys go to the text area unchanged, so typing "q"
        // or digits there does not toggle or trigger Quick Start.
        if (ttsPane.isVisible()) {
            return;
        }

        String c = event.getCharacter();

        if ("q".equalsIgnoreCase(c)) {
            toggleQuickStart();
            event.consume();
            return;
        }

        // 1..9 yalnızca QS ekranındayken etkin
        if (qsScreen.isVisible() && c.length() == 1 && c.charAt(0) >= '1' && c.charAt(0) <= '9') {
            playQuickStart(c.charAt(0) - '0');
            event.consume();
        }
    }

    // Playlist penceresi/önceliği değiştiğinde, yeni listenin öğeleri indirilsin
    // ve kısa bir fade-out sonrası yeni listenin akışına geçilsin
    private void checkScheduleChange() {
        // Runs on the schedule timer every 5 s. The download priority is updated on every tick,
        // even when nothing changed.
        try {
            PlayInfo info = helper.getPlayInfo();
            if (info == null) return;

            DownloadManager.updatePriority(info);

            List current = info.getCurrentlyList();
            String uuid = current != null ? current.getUuid() : null;
            String old = lastListUuid;
            // lastListUuid is updated even while a manual song plays, so a change seen then is
            // used up and never causes a later fade. After the manual song ends, music simply
            // takes from the new list.
            lastListUuid = uuid;

            // A null old value (first observation, or no list before) never triggers a switch. For
            // example, old "A" and new "B" with playback enabled and nothing manual leads to a
            // fade. A list that disappears (old "A", new null) also fades, then music fails and
            // initPlayer takes over.
            if (old == null || Objects.equals(old, uuid)) return;
            if (!MP3PlayStatus || manualPlaying) return;

            Logging.recordLog("Playlist changed: " + old + " -> " + uuid);
            fadeOutAndNext();
        } catch (Exception e) {
            Logging.recordLog(e);
        }
    }

    /**
     * Lowers the volume by 0.1 every 200 ms until it is no longer above 0.1; from full volume that
     * is about nine steps, roughly 1.8 s. Under the lock it then checks that the same player is
     * still current, since play, the watchdog or end of media may have replaced it during the
     * fade.
     */
    private void fadeOutAndNext() {
        MediaPlayer mp = mediaPlayer;
        if (mp == null) return;

        new Thread(() -> {
            try {
                for (double v = mp.getVolume(); v > 0.1; v -= 0.1) {
                    mp.setVolume(v);
                    Thread.sleep(200);
                }

                synchronized (playerLock) {
                    if (mediaPlayer != mp) return;
                    disposeCurrent();
                }
                // Called outside the lock; because mediaPlayer is now null, music does not return
                // early on a PLAYING check.
                music();
            } catch (Exception e) {
                Logging.recordLog(e);
                initPlayer();
            }
        }).start();
    }


    // --- Tıklanabilir buton fabrikaları ---
    private Button createContactButton(String text) {
        return createButton(text, 300, true);
    }

    /**
     * small selects bold 13px text, otherwise 16px; pref and max width are both fixed, so the
     * button never grows past width.
     */
    private Button createButton(String text, double width, boolean small) {
        Button btn = new Button(text);
        btn.setPrefWidth(width);
        btn.setMaxWidth(width);
        btn.setStyle(
            "-fx-background-color: #fff; " +
            "-fx-text-fill: #000; " +
            "-fx-background-radius: 4; " +
            "-fx-padding: 6 12 6 12; " +
            (small ? "-fx-font-weight: bold; -fx-font-size: 13px; " : "-fx-font-size: 16px; ")
        );
        return btn;
    }

    private void setStatus3(String str) {
        // Like the other status setters, it posts to the FX thread and skips the update when the
        // text is unchanged.
        Platform.runLater(() -> {
            if (!str.equals(status3.getText())) {
                status3.setText(str);
            }
        });
    }

    private void setStatus2(String str) {
        Platform.runLater(() -> {
            if (!str.equals(status2.getText())) {
                status2.setText(str);
            }
        });
    }

    private void setStatus(String str) {
        Platform.runLater(() -> {
            if (!str.equals(status.getText())) {
                // Only setStatus also echoes the new value to standard output.
                System.out.println("New Status: " + str);
                status.setText(str);
            }
        });
    }

    private void setTime(double remainingTime) {
        // -1 is a sentinel that shows the "checking" message instead of a countdown.
        if (remainingTime == -1) {
            Platform.runLater(() -> time.setText("Anlık Bilgiler Kontrol Ediliyor..."));
            return;
        }

        // Truncates to whole seconds: 125.7 gives rMinute 2 and rSecond 5, shown as "02:05".
        // Minutes are not capped, so 6000 s shows "100:00".
        int rMinute = (int) (remainingTime / 60);
        int rSecond = (int) (remainingTime - (rMinute * 60));

        Platform.runLater(() -> time.setText(String.format("%02d", rMinute) + ":" + String.format("%02d", rSecond)));
    }

    /**
     * Used for free text such as "LIVE" from the stream branch in play.
     */
    private void setTime(String remainingTime) {
        Platform.runLater(() -> time.setText(remainingTime));
    }

    /**
     * Starts playback through music. On failure it shows error 101, pings, and retries itself
     * after 5 s on a new thread, so it repeats until content is found. Success or failure, it then
     * replaces the watchdog timer.
     */
    public void initPlayer() {

        try {
            Logging.recordLog("MediaPlayer is preparing for playing.");

            setStatus("Acme");

            music();

        } catch (Exception e) {

            e.printStackTrace();

            System.setProperty("dijitalsanat.currentPlaying", "Error (Code:101) - Content is empty");

            setStatus("Hata (Kod:101)");
            setStatus2("Oynatılacak içerik bulunamadı. Merkez ile iletişime geçiniz.");
            Logging.recordLog("ERROR! MediaPlayer can not find any content.");
            setTime(-1);

            System.err.println("(101) Hata Oluştu!");

            Runnable runnable = () -> {
                new Thread(() -> helper.sendPing()).start();

                try {
                    Thread.sleep(5000);

                    initPlayer();
                } catch (Exception ex) {
                    System.err.println("(102) Hata Oluştu!");
                }
            };

            new Thread(runnable).start();

        }

        // Cancelling the old watchdog keeps repeated initPlayer calls from piling up several
        // watchdogs that would each restart playback.
        if (watchdogTimer != null) {
            watchdogTimer.cancel();
            watchdogTimer.purge();
        }

        watchdogTimer = new Timer(true);
        // The first check comes after 15 s to give a new player time to start, then every 5 s.
        watchdogTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                MediaPlayer mp = mediaPlayer;
                // With no player at all there is nothing to watch, and the UNKNOWN count starts
                // over.
                if (mp == null) {
                    unknownTicks = 0;
                    return;
                }

                MediaPlayer.Status playerStatus = mp.getStatus();

                System.setProperty("dijitalsanat.mediaPlayerStatus", playerStatus.toString());

                unknownTicks = (playerStatus == MediaPlayer.Status.UNKNOWN) ? unknownTicks + 1 : 0;

                // HALTED restarts at once, while UNKNOWN needs two ticks in a row. For example,
                // UNKNOWN then UNKNOWN gives counts 1 and 2 and a restart; UNKNOWN then READY
                // resets to 0.
                if (playerStatus != MediaPlayer.Status.HALTED && unknownTicks < 2)
                    return;

                unknownTicks = 0;

                try {
                    Logging.recordLog("MediaPlayer HALTED/UNKNOWN");
                    System.err.println("HALTED/UNKNOWN! Trying to play");

                    synchronized (playerLock) {
                        // The player is disposed only if it is still the one this tick inspected.
                        // manualPlaying is cleared so schedule changes can cut in again, and the
                        // Quick Start highlight is removed.
                        if (mediaPlayer == mp) disposeCurrent();
                        manualPlaying = false;
                    }
                    setPlayingQsKey(-1);

                    music();
                } catch (Exception e) {
                    // The halted player is already disposed and later ticks see none, so
                    // initPlayer takes over: it shows the error and retries every 5 s.
                    Logging.recordLog(e);
                    initPlayer();
                }
            }
        }, 15000, 5000);

    }

    /**
     * Pairs the content to play with the label shown in status2: "LIVE" for streams, otherwise the
     * folder's display name.
     */
    private static class Next {
        final PlayContent content;
        final String directory;

        Next(PlayContent content, String directory) {
            this.content = content;
            this.directory = directory;
        }
    }

    /**
     * Loops until the active playlist yields something playable, with a 500 ms wait and a
     * "preparing" status between attempts. The loop has no bound: it keeps waiting as long as a
     * list is active but has no content. Any exception, such as no active list or a stream list
     * without a URL, is printed and turned into null.
     */
    private Next nextPlay() {

        try {
            while (true) {
                PlayInfo playInfo = helper.getPlayInfo();

                List list = playInfo.getCurrentlyList();
                if (list == null) {
                    throw new Exception("No active playlist");
                }

                // Recording the UUID here stops checkScheduleChange from treating the list just
                // chosen as a schedule change.
                lastListUuid = list.getUuid();

                if (list.isStream()) {
                    PlayContent stream = list.getStreamContent();
                    if (stream == null) {
                        throw new Exception("Stream playlist without URL");
                    }

                    System.setProperty("dijitalsanat.currentPlayList", list.getName());
                    return new Next(stream, "LIVE");
                }

                // The list names the next folder and the folder supplies its next content. A
                // missing folder or a null content leads to another pass after the wait.
                String folderUuid = list.nextPlayList();
                PlayList folder = folderUuid != null ? playInfo.getPlayList(folderUuid) : null;

                if (folder != null) {
                    PlayContent playContent = folder.nextContent();

                    if (playContent != null) {
                        System.setProperty("dijitalsanat.currentPlayList", folder.getDisplayName());
                        return new Next(playContent, folder.getDisplayName());
                    }
                }

                setStatus("Yayın Hazırlanıyor");
                try { Thread.sleep(500); } catch (Exception ignored) {}
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns quietly when playback is disabled or a player is already PLAYING, so callers that
     * want a new song must dispose the current player first. A null from nextPlay becomes an
     * exception that each caller turns into an initPlayer retry.
     */
    private void music() throws Exception {
        if (!MP3PlayStatus) {
            return;
        }

        MediaPlayer current = mediaPlayer;
        if (current != null && current.getStatus().equals(MediaPlayer.Status.PLAYING)) {
            return;
        }

        Next next = nextPlay();
        if (next == null) {
            throw new Exception("Acme Music Player can not find playable content.");
        }

        play(next.content, next.content.getName(), next.directory, false);
    }

    // Mevcut player'ı durdurur ve dispose eder
    private void disposeCurrent() {
        // The field is cleared before stop and dispose, so other threads reading mediaPlayer see
        // null rather than a dying player. Every caller holds playerLock, and exceptions from stop
        // or dispose are ignored.
        MediaPlayer mp = mediaPlayer;
        mediaPlayer = null;
        if (mp != null) {
            try {
                mp.stop();
                mp.dispose();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The URI is resolved before the lock is taken. A missing local file therefore throws while
     * the current player is still untouched and keeps playing.
     */
    private void play(PlayContent content, String title, String directory, boolean manual) throws Exception {
        if (!MP3PlayStatus) {
            return;
        }

        File localFile = null;

        String uri;
        if (content.isStream()) {
            uri = content.getURL();
        } else {
            localFile = content.getLocalFile();

            if (localFile == null) {
                throw new Exception("Local file not found: " + content);
            }

            uri = Paths.get(localFile.getPath()).toUri().toString();
        }

        synchronized (playerLock) {
            // Everything from disposal to installing the new listeners happens under playerLock,
            // so watchdog, fade and end-of-media checks see either the old player or the new one.
            disposeCurrent();

            manualPlaying = manual;

            // Automatic songs clear the Quick Start highlight; manual callers set their own
            // highlight afterwards.
            if(!manual) setPlayingQsKey(-1);

            TextToSpeech.cleanup(localFile);

            // The log shows the content's own URL when it has one, otherwise the resolved file
            // URI.
            Logging.recordLog("Currently Playing Song:\n" + directory + "\n" + title + "\n" + (content.getURL() != null ? content.getURL() : uri));

            System.setProperty("dijitalsanat.currentPlaying", title);

            setStatus(title);
            setStatus2(directory);

            // The ping runs on its own thread so it does not delay playback.
            new Thread(() -> helper.sendPing()).start();

            try {
                Media media = new Media(uri);
                MediaPlayer mp = new MediaPlayer(media);

                // Assigned before any callback can fire, so the identity checks in the
                // end-of-media handler, fadeOutAndNext and the watchdog all match this player.
                mediaPlayer = mp;
                mp.setStartTime(Duration.ZERO);
                Platform.runLater(() -> mediaView.setMediaPlayer(mp));
                mp.setAutoPlay(true);

                // Streams always show "LIVE". An unknown total shows elapsed seconds; otherwise
                // the remaining time is shown, so a total of 200 s at 30 s gives 170 s, displayed
                // as "02:50".
                mp.currentTimeProperty().addListener(new ChangeListener<Duration>() {
                    @Override
                    public void changed(ObservableValue<? extends Duration> observable, Duration oldValue, Duration newValue) {
                        if (content.isStream()) {
                            setTime("LIVE");
                            return;
                        }

                        Duration total = mp.getTotalDuration();
                        if (total == null || total.isUnknown() || total.isIndefinite()) {
                            setTime(newValue.toSeconds());
                            return;
                        }

                        setTime(total.subtract(newValue).toSeconds());
                    }
                });

                // Errors are only logged here; a player whose status turns HALTED is restarted by
                // the watchdog.
                mp.setOnError(() -> {
                    Logging.recordLog("MediaPlayer Error: " + mp.getError().toString());
                    System.out.println("Error : " + mp.getError().toString());
                });

                mp.setOnEndOfMedia(() -> {
                    synchronized (playerLock) {
                        // A late callback from a player that has already been replaced does
                        // nothing.
                        if (mediaPlayer != mp) {
                            return;
                        }

                        disposeCurrent();

                        manualPlaying = false;
                    }

                    setPlayingQsKey(-1);

                    // The next song is chosen on a new thread because this handler runs on the FX
                    // thread and nextPlay may sleep. Any failure falls back to initPlayer.
                    new Thread(() -> {
                        try {
                            music();
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            Logging.recordLog(ex);
                            initPlayer();
                        }
                    }).start();

                });

                mp.setOnReady(mp::play);
            } catch (Exception e) {
                Logging.recordLog("This song can not playing:\n" + title + "\n" + uri);
                System.err.println(title + " Oynatılamadı!");
                Logging.recordLog(e);
                throw e;
            }
        }
    }

}
