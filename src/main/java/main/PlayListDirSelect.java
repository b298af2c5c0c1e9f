/*
 * Asks where playlists should be stored and, once a directory is set, continues startup the way
 * launcher's constructor does. The choose button opens a directory dialog and passes the chosen
 * absolute path to Helper.setPlayListDir; when that returns false, the window stays open with an
 * error label. The default button stores the user's home directory without checking the result.
 * Either success closes this window and calls Start, which runs Helper.startPreparing before
 * checkLogin decides between Main and Login.
 */
package main;

import java.io.File;
import java.io.InputStream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class PlayListDirSelect extends Application {
    /**
     * Run storage directory selection view
     *
     * @param primaryStage default parent of this window
     */
    @Override
    public void start(Stage primaryStage) {
        primaryStage.setResizable(false); // make window not resizable
        // Both buttons share these: white when idle and black on hover, with the text color
        // swapped to stay readable.
        final Background IDLE_BUTTON_BG = new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY));
        final Background HOVERED_BUTTON_BG = new Background(new BackgroundFill(Color.BLACK, CornerRadii.EMPTY, Insets.EMPTY));
        StackPane root = new StackPane();
        Helper.applyStyle(root);
        // assert only checks when assertions are enabled; a failed load prints a message and
        // leaves the window without a logo.
        try (InputStream logoStream = getClass().getResourceAsStream("/hydw/hydigital-white.png")) {
            assert logoStream != null;
            Image image = new Image(logoStream);
            ImageView imageView = new ImageView(image);
            imageView.setFitWidth(470); // Logo genişliğini ayarla
            imageView.setPreserveRatio(true);
            imageView.setSmooth(true);
            StackPane.setMargin(imageView, new Insets(70, 0, 0, 0)); // Logonun üst boşluğu
            StackPane.setAlignment(imageView, Pos.TOP_CENTER);
            root.getChildren().add(imageView);
        } catch (Exception e) {
            System.err.println("Logo can not loaded!");
        }

        root.setBackground(new Background(new BackgroundFill(Color.web("#73061A"), CornerRadii.EMPTY, Insets.EMPTY)));

        // Stays empty unless the chosen directory is rejected.
        Label result = new Label();
        StackPane.setAlignment(result, Pos.BOTTOM_CENTER);
        StackPane.setMargin(result, new Insets(0, 0, 16, 0));
        result.setTextFill(Color.web("#fff"));
        root.getChildren().add(result);

        // Bottom margins stack the controls: status label at 16, default button at 52, choose
        // button at 100 and this prompt at 150 px from the bottom edge.
        Label prompt = new Label("Depolama konumu tercihizi belirtiniz");
        StackPane.setAlignment(prompt, Pos.BOTTOM_CENTER);
        StackPane.setMargin(prompt, new Insets(0, 0, 150, 0));
        prompt.setTextFill(Color.web("#fff"));
        prompt.setStyle("-fx-font-size: 16px; -fx-font-weight: bold");
        root.getChildren().add(prompt);
        Button chooseBtn = new Button("Dosya Se\u00e7");
        StackPane.setAlignment(chooseBtn, Pos.BOTTOM_CENTER);
        StackPane.setMargin(chooseBtn, new Insets(0, 0, 100, 0)); // Butonlara boşluk ekleyin
        chooseBtn.setMinWidth(220);
        chooseBtn.setStyle("-fx-font-size: 16px; -fx-padding: 6 12 6 12;");
        root.getChildren().add(chooseBtn);
        Button defaultDirBtn = new Button("Varsay\u0131lan Dizin");
        StackPane.setAlignment(defaultDirBtn, Pos.BOTTOM_CENTER);
        StackPane.setMargin(defaultDirBtn, new Insets(0, 0, 52, 0)); // Butonlara boşluk ekleyin
        defaultDirBtn.setMinWidth(220);
        defaultDirBtn.setStyle("-fx-font-size: 16px; -fx-padding: 6 12 6 12;");
        root.getChildren().add(defaultDirBtn);
        chooseBtn.setBackground(IDLE_BUTTON_BG);
        chooseBtn.setOnMouseEntered(e -> {
            chooseBtn.setBackground(HOVERED_BUTTON_BG);
            chooseBtn.setTextFill(Color.web("#fff")); // Beyaz yazı rengi
        });

        chooseBtn.setOnMouseExited(e -> {
            chooseBtn.setBackground(IDLE_BUTTON_BG);
            chooseBtn.setTextFill(Color.web("#000")); // Siyah yazı rengi
        });

        defaultDirBtn.setBackground(IDLE_BUTTON_BG);
        defaultDirBtn.setOnMouseEntered(e -> {
            defaultDirBtn.setBackground(HOVERED_BUTTON_BG);
            defaultDirBtn.setTextFill(Color.web("#fff")); // Beyaz yazı rengi
        });

        defaultDirBtn.setOnMouseExited(e -> {
            defaultDirBtn.setBackground(IDLE_BUTTON_BG);
            defaultDirBtn.setTextFill(Color.web("#000")); // Siyah yazı rengi
        });
        chooseBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                DirectoryChooser directoryChooser = new DirectoryChooser();
                // showDialog returns null when the dialog is cancelled, leaving the window
                // unchanged.
                File selectedDirectory = directoryChooser.showDialog(primaryStage);
                if (selectedDirectory != null) {
                    // A false result keeps the window open and shows the error instead of
                    // continuing.
                    if (Helper.setPlayListDir(selectedDirectory.getAbsolutePath())) {
                        // Closed before Start so that Main or Login replaces it.
                        primaryStage.close();
                        Start();
                    }
                    else result.setText("Hata!: Bu dizine dosya yaz\u0131lam\u0131yor.");
                }
            }
        });
        defaultDirBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The return value is ignored here, so this path always continues.
                Helper.setPlayListDir(System.getProperty("user.home"));
                primaryStage.close();
                Start();
            }
        });
        primaryStage.setTitle("Acme Music Player");
        primaryStage.setScene(new Scene(root, 800, 400));
        primaryStage.show();
    }
    /**
     * Starts preparing and picks the next window on the FX thread the same way the launcher does
     * once a directory is set.
     */
    private void Start(){
        // Called from a click handler on the FX thread, so checkLogin's network calls finish
        // before the next window is scheduled.
        Helper.startPreparing();
        if (Login.checkLogin()) Platform.runLater(() -> new Main().start(new Stage()));
        else Platform.runLater(() -> new Login().start(new Stage()));
    }
}
