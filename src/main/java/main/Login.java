/*
 * Keeps this device's login state and shows the registration window. checkLogin reads a serialized
 * LoginInfo from ~/.dijitalsanat/data/info, or falls back to session.json under
 * ~/.hydwmusicplayer/data when that file is missing or empty. It confirms the session code with
 * the get_detail endpoint, mostly through getDeviceInfo, and login writes the info file back. The
 * window built by start shows an idle key that a background thread refreshes from the idle_device
 * endpoint every five seconds. When a response also carries a license key, registerLicense turns
 * it into a session, login stores it, and checkLogin must pass before Main replaces this window.
 */
package main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import data.LoginInfo;

import java.awt.Desktop;
import java.awt.SystemTray;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import link.dijitalsanat.launcher;

public class Login extends Application {
    /**
     * Created hidden in start and never added to the layout; the license key arrives through the
     * idle poll instead.
     */
    private TextField licenseNumber;
    /**
     * Created hidden by start and not placed in the layout.
     */
    private Label result;
    /**
     * Shows the current idle key; the polling thread changes it only through Platform.runLater.
     */
    private Label idleKeyLbl;
    /**
     * Loop condition of the polling thread; being static, it is shared by every Login instance.
     */
    private static boolean idleCheck=true;
    /**
     * Last idle key from the server, written by the polling thread and sent on the next request;
     * null until the first success, and set back to null when license registration fails.
     */
    private String idleKey;

    /**
     * Check device login status.
     *
     * @return login status
     */
    public static boolean checkLogin() {
        // Eski yükleme tipi
        try {
            // A missing info file, or an empty one (EOFException), jumps to the session.json
            // branch below; any other failure, such as a class mismatch, goes to the last catch
            // and ends in false.
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(System.getProperty("user.home") + "/.dijitalsanat/" + "data/" + "info"));
            LoginInfo info = (LoginInfo) ois.readObject();
            String sessionCode = info.getSessionCode();
            // An empty session code skips everything and falls through to return false.
            if (!sessionCode.equals("")){
                // Yeni yükleme tipi
                try {
                    // Mirrors the session code into session.json so the fallback branch can find
                    // it if the info file later disappears; errors here are ignored and do not
                    // stop the login.
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("sessionCode", sessionCode);
                    new File(System.getProperty("user.home"), ".hydwmusicplayer").mkdirs();
                    new File(System.getProperty("user.home") + "/.hydwmusicplayer", "data").mkdirs();
                    FileWriter fileWriter = new FileWriter(System.getProperty("user.home") + "/.hydwmusicplayer/data/session.json");
                    fileWriter.write(jsonObject.toString());
                    fileWriter.close();
                }catch (Exception e){}
                // getDeviceInfo refreshes the info from the server, or returns the saved copy when
                // the request throws; null means the server did not answer success or no session
                // is saved.
                LoginInfo loginInfo = getDeviceInfo();
                if (null == loginInfo) return false;
                // A false status deletes the downloaded MP3 files and signs out before reporting
                // failure.
                if (!loginInfo.getStatus()) {
                    Helper helper = new Helper();
                    helper.deleteMP3Files();
                    helper.signOut();
                    return false;
                }
                // Saves the refreshed info again before reporting success.
                login(loginInfo);
                System.out.println("----------------------------------\n|\t" + loginInfo.getDeviceLocation() + "\n|\t" + loginInfo.getCompanyName() + "\n----------------------------------");
                return true;
            }
        } catch (FileNotFoundException | EOFException fe) {
            // Yeni yükleme tipi
            try {
                // Only the sessionCode key is acted on; other keys are skipped so the reader stays
                // positioned on the next name.
                JsonReader jsonReader = new JsonReader(new FileReader(System.getProperty("user.home") + "/.hydwmusicplayer/data/session.json"));
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if (name.equals("sessionCode")) {
                        String sessionCode = jsonReader.nextString();
                        String content = Helper.getContentToURL(launcher.protocol + "://api.example/v1/get_detail", "", sessionCode);
                        JsonParser jp = new JsonParser();
                        JsonElement root = jp.parse(content);
                        JsonObject obj = root.getAsJsonObject();
                        // toString on a JSON string keeps its quotes, so they are stripped before
                        // comparing: the value "success" prints as "\"success\"" and becomes
                        // success.
                        String response = obj.get("response").toString().replace("\"", "");
                        if (response.equals("success")) {
                            // Both statuses are set true because the server answered success;
                            // login then creates the info file so later calls take the first
                            // branch, and getDeviceInfo fills in location and company details.
                            LoginInfo loginInfo = new LoginInfo(sessionCode);
                            loginInfo.setDeviceStatus(true);
                            loginInfo.setCompanyStatus(true);
                            login(loginInfo);
                            getDeviceInfo();
                            return true;
                        }else{
                            // Geçersiz oturum dosyasını sil
                            File sessionJsonFile = new File(System.getProperty("user.home") + "/.hydwmusicplayer/data/session.json");
                            // A rejected session code deletes session.json so it is not tried
                            // again; the loop goes on and the method ends in false.
                            sessionJsonFile.delete();
                        }
                    }else{
                        jsonReader.skipValue(); // Desteklenmeyen değerleri atla
                    }
                }
                jsonReader.endObject();
            } catch (Exception e) {}
        } catch (Exception ignored) {
            // Other read failures are reported here and then fall through to return false.
            System.err.println("Can't find login details");
        }
        // Reached by every path that did not return true: an empty session code, a rejected or
        // unreadable session.json, or an unexpected read error.
        System.err.println("Can't find login details");
        return false;
    }

    /**
     * Get device and company info. Falls back to the saved login info if the request fails
     *
     * @return login info, or null if not available
     */
    public static LoginInfo getDeviceInfo() {
        try {
            // The saved file supplies the session code; if it is absent, the catch below cannot
            // read it either and returns null.
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(System.getProperty("user.home") + "/.dijitalsanat/" + "data/" + "info"));
            LoginInfo info = (LoginInfo) ois.readObject();
            String content = Helper.getContentToURL(launcher.protocol + "://api.example/v1/get_detail", "", info.getSessionCode());
            JsonParser jp = new JsonParser();
            JsonElement root = jp.parse(content);
            JsonObject obj = root.getAsJsonObject();
            String response = obj.get("response").toString().replace("\"", "");
            if (response.equals("success")) {
                info.setDeviceLocation(obj.get("device").getAsJsonObject().get("location").toString().replace("\"", ""));
                // A status is true only when the JSON value prints as 1: a number 1 matches, while
                // a quoted "1" prints with its quotes and does not.
                info.setDeviceStatus(obj.get("device").getAsJsonObject().get("status").toString().equals("1"));
                info.setCompanyStatus(obj.get("company").getAsJsonObject().get("status").toString().equals("1"));
                info.setCompanyName(obj.get("company").getAsJsonObject().get("name").toString().replace("\"", ""));
                // The image is optional; when the response lacks it, the saved value is kept.
                if (obj.get("company").getAsJsonObject().get("img") != null)
                    info.setCompanyImg(obj.get("company").getAsJsonObject().get("img").toString().replace("\"", ""));

                // Persists the refreshed fields so that a later failed request can fall back to
                // them.
                login(info); // Update login info;

                return info;
            }
        } catch (Exception e) {
            // Any failure (network, parse or a missing field) falls back to the saved info read
            // again from disk; an empty session code counts as not logged in.
            try {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(System.getProperty("user.home") + "/.dijitalsanat/" + "data/" + "info"));
                LoginInfo info = (LoginInfo) ois.readObject();
                if (info.getSessionCode().equals("")) return null;
                return info;
            }catch (Exception ex){}
            return null;
        }
        // A response other than success returns null without the fallback, which makes checkLogin
        // report failure.
        return null;
    }

    /**
     * Register the device with the given license number
     *
     * @return login info, or null on failure
     */
    private static LoginInfo registerLicense(String licenseNumber) {
        try {
            // Sends license_number=<key> as the second argument and passes no session code.
            String content = Helper.getContentToURL(launcher.protocol + "://api.example/v1/register", "license_number=" + licenseNumber);
            JsonParser jp = new JsonParser();
            JsonElement root = jp.parse(content);
            JsonObject obj = root.getAsJsonObject();
            String response = obj.get("response").toString().replace("\"", "");
            if (response.equals("success")) {
                // The session code from the response becomes the new identity; statuses are
                // assumed true until getDeviceInfo refreshes them.
                LoginInfo deviceInfo = new LoginInfo(obj.get("sessionCode").toString().replace("\"", ""));
                deviceInfo.setDeviceStatus(true);
                deviceInfo.setCompanyStatus(true);
                return deviceInfo;
            }
        } catch (Exception e) {
            // Errors are printed and reported as null, the same result as a non-success response.
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Overwrites the serialized info file that checkLogin and getDeviceInfo read first; failures
     * are only printed, so callers cannot tell whether the file was saved.
     */
    private static void login(LoginInfo loginInfo) {
        try {
            ObjectOutputStream oss = new ObjectOutputStream(new FileOutputStream(System.getProperty("user.home") + "/.dijitalsanat/" + "data/" + "info"));
            oss.writeObject(loginInfo);
            oss.close();
        } catch (Exception e) {
            System.err.println("Critical Error!: Can't create login info file");
            System.err.println(e);
        }
    }

    /**
     * Run registry view
     *
     * @param primaryStage default parent of this window
     */
    @Override
    public void start(Stage primaryStage) {
        licenseNumber = new TextField();
        licenseNumber.setVisible(false);
        Button btnContact = new Button("\u0130leti\u015fim Bilgileri");
        // Built once, not shown yet, and held in a one-element array so the anonymous handlers
        // below, including the one run by the polling thread, can reach it.
        final Stage[] contact = {contact()};
        btnContact.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                if (!contact[0].isShowing()) {
                    contact[0].show();
                    // Position is set after show because the window's size is known only then;
                    // with the main window at x=100, width 800, and the contact window 400 wide, x
                    // = 100 + (800 - 400) / 2 = 300, centering it.
                    contact[0].setX(primaryStage.getX() + (primaryStage.getWidth() - contact[0].getWidth()) / 2);
                    contact[0].setY(primaryStage.getY() + (primaryStage.getHeight() - contact[0].getHeight()) / 2);
                }else{
                    contact[0].hide();
                }
            }
        });
        result = new Label("Lisans Numaras\u0131 ile giri\u015f yapabilirsiniz.");
        result.setVisible(false);
        // Shows this text until the first successful idle poll replaces it.
        idleKeyLbl = new Label("Initializing...");
        primaryStage.setTitle("Acme Music Player");
        primaryStage.setResizable(false);

        StackPane root = new StackPane();
        Helper.applyStyle(root);
        root.setBackground(new Background(new BackgroundFill(Color.web("#E93323"), CornerRadii.EMPTY, Insets.EMPTY)));

        // Sol kolon (Logo)
        StackPane leftCol = new StackPane();
        leftCol.setPrefWidth(400);
        // assert only checks when assertions are enabled; any failure while loading leaves the
        // left column empty and prints a message instead of stopping the window.
        try (InputStream logoStream = getClass().getResourceAsStream("/hydw/hydw-white@3x.png")) {
            assert logoStream != null;
            Image image = new Image(logoStream);
            ImageView imageView = new ImageView(image);
            imageView.setFitWidth(320); // Logo genişliğini ayarla
            imageView.setPreserveRatio(true);
            imageView.setSmooth(true);
            leftCol.getChildren().add(imageView);
        } catch (Exception e) {
            System.err.println("Logo can not loaded!");
        }

        // Sağ kolon (Elemanlar)
        Label title = new Label("Acme\nMusic Player");
        title.setTextFill(Color.web("#fff"));
        title.setStyle("-fx-font-size: 17.6px; -fx-font-weight: bold; -fx-text-alignment: center;");
        title.setWrapText(true); // Metnin sarılmasına izin ver

        Label info = new Label("A\u015fa\u011f\u0131daki kodu m\u00fczik \u00e7alar\u0131n kayd\u0131 i\u00e7in yetkili birime iletmeniz gerekmektedir.");
        info.setTextFill(Color.web("#fff"));
        info.setStyle("-fx-font-size: 12.8px; -fx-text-alignment: center;");
        info.setWrapText(true); // Metnin sarılmasına izin ver
        info.setMaxWidth(234); // Metin genişliğini sınırla

        idleKeyLbl.setTextFill(Color.web("#ffff00"));
        idleKeyLbl.setStyle("-fx-font-size: 16px;");
        VBox.setMargin(idleKeyLbl, new Insets(16, 0, 16, 0));

        btnContact.setPrefWidth(234);
        btnContact.setMaxWidth(234); // Sabit genişliği ayarla
        btnContact.setStyle("-fx-background-color: #fff; -fx-text-fill: #000; -fx-font-size: 14px; -fx-background-radius: 3.2; -fx-padding: 4 8 4 8;");

        // Title, instructions, idle key and contact button stacked 8 px apart.
        VBox box = new VBox(8, title, info, idleKeyLbl, btnContact);
        box.setAlignment(Pos.CENTER);
        box.setMaxWidth(300); // Kutu genişliğini ayarla
        box.setMaxHeight(Region.USE_PREF_SIZE);
        box.setStyle("-fx-border-color: white; -fx-border-style: dashed; -fx-border-width: 1; -fx-padding: 32;");

        StackPane rightCol = new StackPane(box);
        rightCol.setPrefWidth(400);

        // Ana düzen
        HBox layout = new HBox(leftCol, rightCol);
        layout.setAlignment(Pos.CENTER);
        root.getChildren().add(layout);

        // 800x400 scene holding two 400-wide columns side by side.
        primaryStage.setScene(new Scene(root, 800, 400));
        primaryStage.show();
        // Stored in Tray.stage before the close handler below is set.
        Tray.stage = primaryStage;
        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                // Consuming the event keeps the window from closing; it is hidden when a system
                // tray is supported, otherwise minimized.
                event.consume();
                // Hide to tray if supported, otherwise minimize
                if (SystemTray.isSupported()) primaryStage.hide();
                else primaryStage.setIconified(true);
            }
        });
        // Polling runs on its own thread so the network calls and five-second sleeps do not block
        // the FX thread; every UI change goes through Platform.runLater.
        Runnable idleCheck = new Runnable() {
            @Override
            public void run() {
                // Qualified with the class name because the local Runnable named idleCheck shadows
                // the static field.
                while (Login.idleCheck){
                    try {
                        // The first request sends idle_key=null because string concatenation
                        // prints the null key; later requests send the last key received.
                        String idleResponse = Helper.getContentToURL(launcher.protocol + "://api.example/v1/idle_device","idle_key="+idleKey);
                        JsonParser jp = new JsonParser();
                        JsonElement root = jp.parse(idleResponse);
                        JsonObject obj = root.getAsJsonObject();
                        String response = obj.get("response").toString().replace("\"", "");
                        if (response.equals("success")){
                            idleKey = obj.get("idleKey").toString().replace("\"", "");
                            Platform.runLater(() -> idleKeyLbl.setText(idleKey));
                            // Only a response that also carries licenseKey triggers registration;
                            // otherwise the loop sleeps and polls again.
                            if (obj.get("licenseKey")!=null) {
                                LoginInfo info = registerLicense(obj.get("licenseKey").toString().replace("\"", ""));
                                // A failed registration clears the key so the next poll starts
                                // over without one.
                                if (info==null) idleKey = null;
                                else {
                                    // The session is saved first because checkLogin reads it back
                                    // from the info file and verifies it with the server.
                                    login(info);
                                    // If verification fails, the loop keeps polling with the
                                    // current key.
                                    if (checkLogin()) {
                                        Platform.runLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Hides the registration and contact windows instead
                                                // of closing them, then opens the main window on the
                                                // FX thread.
                                                primaryStage.hide();
                                                contact[0].hide();
                                                new Main().start(new Stage());
                                            }
                                        });
                                        // Ends the polling thread once Main has been scheduled.
                                        break;
                                    }
                                }
                            }
                        }
                        Thread.sleep(5000);
                    }catch (Exception ignored){
                        // Any error, including a bad response or a parse failure, waits five
                        // seconds and retries; an interrupt during this sleep is ignored and the
                        // loop continues.
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException interrupted) {}
                    }
                }
            }
        };
        // Started after the window is shown, so the label exists before the first update.
        new Thread(idleCheck).start();
    }
    /**
     * Builds the contact window without showing it; start keeps the returned stage and toggles it,
     * and Close only hides it so it can be shown again.
     */
    private Stage contact() {
        Stage stage = new Stage();
        stage.setResizable(false);
        stage.setTitle("\u0130leti\u015fim Bilgileri");

        VBox root = new VBox(0);
        root.setAlignment(Pos.CENTER);
        Helper.applyStyle(root);
        root.setBackground(new Background(new BackgroundFill(Color.web("#000000"), CornerRadii.EMPTY, Insets.EMPTY)));


        Label title = new Label("\u0130LET\u0130\u015e\u0130M B\u0130LG\u0130LER\u0130");
        title.setTextFill(Color.web("#fff"));
        title.setStyle("-fx-font-size: 24px; -fx-font-weight: bold;");
        VBox.setMargin(title, new Insets(0, 0, 8, 0));
        root.getChildren().add(title);

        // Each row holds a heading, the displayed text and an optional link; a null link leaves
        // the text unclickable.
        String[][] rows = {
                {"Sabit Telefon", "+90 555 010 00 00", null},
                {"WhatsApp (7/24)", "+90 555 010 00 01", "https://wa.me/905550100001"},
                {"E-Posta", "info@contact.example", "mailto:info@contact.example"}
        };
        for (String[] r : rows) {
            Label head = new Label(r[0]);
            head.setTextFill(Color.web("#ffff00"));
            head.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

            Label value = new Label(r[1]);
            value.setTextFill(Color.web("#fff"));
            value.setStyle("-fx-font-size: 14.4px;");
            // Rows with a link get a hand cursor and open it with the desktop's default handler on
            // click; failures are printed.
            if (r[2] != null) {
                String link = r[2];
                value.setCursor(Cursor.HAND);
                value.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        try {
                            Desktop.getDesktop().browse(new URI(link));
                        } catch (IOException | URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            VBox.setMargin(value, new Insets(0, 0, 4, 0));
            root.getChildren().addAll(head, value);
        }
        Button close = new Button("Kapat (Close)");
        close.setStyle("-fx-background-color: #dc3545; -fx-text-fill: #fff; -fx-font-size: 9.6px; -fx-background-radius: 4; -fx-padding: 6 12 6 12;");
        close.setOnAction(e -> stage.hide());
        VBox.setMargin(close, new Insets(16, 0, 0, 0));
        root.getChildren().add(close);

        stage.setScene(new Scene(root, 400, 350));
        return stage;
    }
}
