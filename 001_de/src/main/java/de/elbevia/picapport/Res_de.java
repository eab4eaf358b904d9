/*
 * Supplies the German user-interface text and related key bindings as a fixed table of key and
 * value pairs, which the base bundle class reads through getContents. Most values are plain
 * strings, but a few are other objects: KeyStroke accelerators, built once when the class loads,
 * and a twelve-element String array of month abbreviations. A caller must therefore read each key
 * as the type stored for it. Some strings hold numbered placeholders such as {0} and {1}, so code
 * that formats them must pass its arguments in that order. The table is built once and never
 * changed by the shown code, so every lookup sees the same values.
 */
package de.elbevia.picapport;

import de.elbevia.base.CcResourceBundle;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import javax.swing.KeyStroke;

/**
 * Declared final, so this German table cannot be replaced by a subclass and is changed only by
 * editing the array below. It adds no lookup logic of its own and depends on the inherited
 * behaviour of CcResourceBundle to turn the array into key lookups.
 */
public final class Res_de extends CcResourceBundle
{
  static final Object[][] contents=
  {
   { "GUI-Title","PicApport-Server"},
   { "Programmname","PicApport"},
   { "TrayTooltip","PicApport"},
   { "TitleSystemconsole","PicApport-Systemconsole"},
   { "Title","PicApport"},
   { "Apache1","Dieses Produkt beinhaltet Software entwickelt von der"},
   { "Apache2","Apache Software Foundation http://apache.org/"},
   { "About1","PicApport ist ein ein einfach zu handhabender, kostenlos verfügbarer Foto-Server für Ihr Heimnetzwerk."},
   { "About2","Schauen Sie sich Ihre Fotos zu Hause an jedem in Ihrem Netzwerk angeschlossenen Gerät (iPad, iPhone, Android-Gerät oder Laptop) an, ohne diese vorher an einen fremden Internetprovider übertragen zu müssen"},
   { "PhotosInDb","Fotos verfügbar"},
   { "ScreenSize","Bildschirm"},
   { "MenuDatei","Datei"},
   { "MenuDatei.Mnemonic","D"},
   { "MenuHilfe","Hilfe"},
   { "MenuHilfe.Mnemonic","H"},
   { "MenuMail","E-Mail"},
   { "MenuMail.Mnemonic","M"},
   { "Status.StartRobot","Starte Robot ..."},
   { "Status.StartFetchmail","Starte Fetchmail ..."},
   { "Status.StartServer","Starte Server ..."},
   { "Status.StartDatabase","Starte Datenbank ..."},
   { "Status.Started","Server gestartet"},
   { "Status.CrawlerStarted","Crawler gestartet"},
   { "Status.CrawlerStopped","Crawler gestoppt"},
   { "Status.DbWorkerStarted","DbWorker {0} gestartet"},
   { "Status.DbWorkerStopped","DbWorker {0} beendet. ({1}MB)"},
   { "Status.ShutdownInProgress","Programm wird beendet..."},
   { "Status.Exporting","Exportiere {0}..."},
   { "Status.ExportingStopped","Exportieren beendet"},
   { "Status.InitialBuildRunning","Datenbank wird neu aufgebaut: Fotos gefunden:{0} Thumbnails erzeugt:{1}"},
   { "Status.RestartServer","Restarte Server ..."},
   { "ActionAddNewRoot","Neues Verzeichnis hinzufügen"},
   { "ActionExitApp","Programmende" },
   { "ActionExitApp.Mnemonic","P" },
   { "ActionExitApp.Icon","16-TuerOffen.gif" },
   { "ActionExitApp.Accelerator",KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK) },
   { "ActionExitApp.ToolTip","Programm beenden" },
   { "ActionHideApp","In den Hintergrund" },
   { "ActionHideApp.Mnemonic","H" },
   { "ActionHideApp.Icon","16-HideAllTabs.gif" },
   { "ActionHideApp.ToolTip","Minimiert das Programm in den System Tray" },
   { "ActionShowConsole","Systemkonsole" },
   { "ActionShowConsole.Mnemonic","S" },
   { "ActionShowConsole.Icon","16-Werkzeug.gif" },
   { "ActionShowConsole.ToolTip","Öffnet die Systemkonsole" },
   { "ActionConfigServer","Server Konfiguration" },
   { "ActionConfigServer.Mnemonic","K" },
   { "ActionConfigServer.Icon","16-Werkzeug.gif" },
   { "ActionConfigServer.ToolTip","Einstellen von Port und Protokoll" },
   { "ActionHelp","Hilfe Übersicht" },
   { "ActionHelp.Mnemonic","H" },
   { "ActionHelp.Icon","16-Help.gif" },
   { "ActionHelp.ToolTip","Zeigt die PicApport Hilfe-Seite im Internet an." },
   { "ActionAbout","Über PicApport" },
   { "ActionAbout.Mnemonic","Ü" },
   { "ActionAbout.Icon","picapport_icon-16.png" },
   { "ActionAbout.ToolTip","Zeigt informationen über das Programm an" },
   { "ActionRunCommand","Befehl ausführen" },
   { "ActionRunCommand.Mnemonic","B" },
   { "ActionRunCommand.Icon","16-Haken.gif" },
   { "ActionRunCommand.Accelerator",KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0)},
   { "ActionRunCommand.ToolTip","<html><body>"
                                +"<font size=\"-1\">"
                                +"<p><b>Befehl ausführen</b>"
                                +"<p>Führt den eingegebenen Befehl aus."
                                +"</font>"
                                +"</body></html>"},        
   { "ActionMailEdit","E-Mail Konten bearbeiten" },
   { "ActionMailEdit.Mnemonic","E" },
   { "ActionMailEdit.Icon","16-Brief.gif" },
   { "ActionMailEdit.ToolTip","Bearbeiten von E-Mail Konten von denen Fotos heruntergeladen werden sollen." },
   { "ActionMailViewLogs","E-Mail Log-Datei anschauen" },
   { "ActionMailViewLogs.Mnemonic","L" },
   { "ActionMailViewLogs.Icon","16-PencilGreen.gif" },
   { "ActionMailViewLogs.ToolTip","Zeige Logdatei des E-Mail Moduls" },
   { "MsgErrDuplicateRootId","Doppelte ID für Verzeichnis"},
   { "MsgErrRootIdDoesNotExist","ID für Verzeichnis existiert nicht"},
   { "MsgDbInitRestartServerRequired","Datenbank initialisiert: Bitte Server neu starten."},
   { "MsgAlreadyRunning","PicApport läuft bereits und kann nicht aktiviert werden.\n"
                        +"Möglicherweise ist PicApport als Hintergrundprozess gestartet\n"
                        +"oder ein anderer Benutzer hat Picapport auf dieser Maschine\n"
                        +"bereits gestartet."},
   { "MsgRemoveRoot","Soll das Verzeichnis {0} \n"
                    +"wirklich aus dem PicApport-Server entfernt werden?\n\n"
                    +"Alle Daten des Verzeichnisses bleiben erhalten."},
   { "MsgNewRoot","Bitte geben Sie einen eindeutigen Namen für das hinzuzufügende\n"
                 +"Verzeichnis an."},
   { "MsgPropsUpdated","Konfiguration aktualisiert."},
   { "MsgRestartServer","Bitte den Server neu starten."},
   { "MsgCheckDB","Prüfe Datenbank..."},
   { "InvalidRootFolder","Ungültiges Wurzel-Verzeichnis"},
   { "NoPhotoDirConfigured","Auf dem Server ist kein Foto-Verzeichnis konfiguriert"},
   { "EmptyFolder","Leeres Verzeichnis"},
   { "InvalidFolder","Ungültiges Verzeichnis"},
   { "Photos","Fotos"},
   { "FilterPlaceholder","Datenfilter..."},
   { "LaunchViewType","Bitte auswählen"},
   { "LaunchTypeSlideshow","Dia-Schau"},
   { "LaunchTypeThumbnails","Vorschau Miniaturansicht"},
   { "LaunchSorting","Sortierung"},
   { "LaunchSortDateAscending","Datum aufsteigend"},
   { "LaunchSortDateDescending","Datum absteigend"},
   { "LaunchSortImportDateDescending","Einfügedatum absteigend"},
   { "LaunchSortNameAscending","Name aufsteigend"},
   { "LaunchSortNameDescending","Name absteigend"},
   { "LaunchSortRandom","Zufällig"},
   { "LaunchSlideShowOptions","Dia-Schau optionen"},
   { "LaunchOn","Ein"},
   { "LaunchOff","Aus"},
   { "LaunchDisplayTimeInSeconds","Zeit pro Foto in Sekunden"},
   { "LaunchStart","Start"},
   { "LaunchAutoplay","Autoplay"},
   { "Ok","Ok"},
   { "Cancel","Abbrechen"},
   { "Save","Speichern"},
   { "Name","Name"},
   { "Description","Beschreibung"},
   { "Error","Fehler"},
   { "Hint","Hinweis"},
   { "Remove","Löschen"},
   { "SaveOffline","Fotos herunterladen"},
   { "TitleSaveQuery","Abfrage speichern"},
   { "TitleRemoveQuery","Abfrage löschen?"},
   { "TitleRemoveCollection","Sammlung löschen?"},
   { "TitleProblem","Problem"},
   { "TitleSaveOffline","Fotos herunterladen"},
   { "DeleteOnlineCollection","Sammlung löschen"},
   { "DeleteOfflineCollection","Sammlung löschen"},
   { "SyncOfflineCollection","Sammlung aktualisieren"},
   { "OfflineCollectionIncomplete","Sammlung unvollständig"},
   { "Synchronize","Aktualisiere"},
   { "Of","von"},   
   { "WaitForSync","Warte auf Aktualisierung"},   
   { "PhotosFromDate","Fotos vom"},
   { "OfflinePhotoManagement","Status lokale Fotodatenbank"},
   { "SyncronizeAll","Alle Fotos synchronisieren"},
   { "CleanDatabase","Lokale Datenbank bereinigen"},
   { "DeleteDatabase","Lokale Datenbank löschen"},
   { "SyncAllDatabaseInfo","Aktualisiert alle lokalen Sammlungen auf einmal"},
   { "CleanDatabaseInfo","Entfernt nicht mehr benötigte Fotos in der lokalen Datenbank"},
   { "DeleteDatabaseInfo","Der gesamt Inhalt der lokalen Datenbank wird gelöscht."},
   { "DatabaseConfiguration","Datenbankkonfiguration"},   
   { "DbConfigName","Name"},
   { "DbConfigValue","Wert"},
   { "ReloadPage","Seite neu laden"},
   { "PlaceholderQueryName","Name der Abfrage"},
   { "PlaceholderQueryDescription","Beschreibung der Abfrage (optional)"},
   { "PlaceholderOfflineName","Name der Sammlung"},
   { "MsgRemoveOfflineCollection","Sollen die Fotos der lokalen Sammlung wirklich gelöscht werden?"},
   { "MsgRemoveQuery","Soll die gespeicherte Abfrage wirklich gelöscht werden?"},
   { "MsgCannotBeUndone","Dies kann nicht rückgängig gemacht werden."},
   { "MsgHintEnterQuery","Bitte geben Sie eine eine Abfrage in das Feld 'Globale Suche' ein."},   
   { "MsgQuerySavedSuccessful","Abfrage erfolgreich gespeichert."},
   { "MsgNoQuery","Bitte erst eine Abfrage eingeben."},
   { "MsgNPhotosFoundForQuery","{0} Fotos gefunden."},
   { "MsgQueryRunning","Abfrage läuft..."},
   { "MsgOfflineDbNotAvailable","Zum Lokalen Speichern von Fotos wird ein aktueller Browser mit IndexedDB Unterstützung sowie Blobs benötigt. Siehe auch: "},
   { "SearchOptions","Suchoptionen"},
   { "TitleFolders","Verzeichnisse"},
   { "TitleQueries","Dynamische Sammlung"},
   { "TextNoQueries","Unterhalb von 'Suchoptionen' können Abfragen gespeichert werden."},
   { "GlobalSearch","Globale Suche"},
   { "ErrorOccured","Ein Fehler ist aufgetreten"},
   { "UnexpectedError","Unerwarteter Fehler"},
   { "InvalidParameter","Ungültiger Parameter"},
   { "NothingFound","Keine Fotos gefunden"},
   { "AjaxError","Netzwerk Fehler"},
   { "VidSessionError","Session nicht (mehr) verfügbar."},
   { "VidSessionError-Msg","Versuche die Seite neu zu laden...."},
   { "NavPrev","vor"},
   { "NavBack","zurück"},
   { "NavPlay","play"},
   { "NavStop","stop"},
   { "NavHide","aus"},
   { "NavInfo","info"},
   { "NavMore","mehr"},
   { "NavNext","weiter"},
   { "NavAbout","info"},
   { "NavHome","home"},
   { "NavRefresh","neu laden"},      
   { "SaveOffline","Fotos lokal speichern"},      
   { "SaveDynamic","Dynamische Abfrage<br/>speichern"},      
   { "ShowMeta","Metadaten einblenden"},      
   { "HideMeta","Metadaten ausblenden"},      
   { "ShowNavigation","Navigation einblenden"},      
   { "HideNavigation","Navigation ausblenden"},      
   { "ToggleFullScreen","Vollbild (F11)"},      
   { "BackToHome","Startbildschirm"},      
   { "Back","Zurück"},      
   { "Thumbs","Miniaturen"},      
   { "OriginalSize","Originalfoto anzeigen"},   
   { "CloseMeta","ausblenden"},   
   { "MetaTitle","Titel/Datum"},
   { "MetaRating","Bewertung"},
   { "MetaTags","Tags"},
   { "MetaPersons","Personen"},
   { "MetaCamera","Kamera"},
   { "MetaDescription","Beschreibung"},
   { "MetaKameraUnknown","Kamera unbekannt"},
   { "MetaLensUnknown","Objektiv unbekannt"},
   { "NewVersion","Neue Programmversion"},
   { "NewVersionDesc","Auf dem Picapport Server wurde eine neue Programmversion installiert. Der lokale Browser-Cache wird jetzt aktualisiert."},
   { "OfflineMessage","Der PicApport Server ist aktuell nicht erreichbar. Lokal gespeicherte Fotos können angezeigt werden."},
   { "TitleOffline","Lokale Sammlung"},
   { "OfflineMenue","Offline Status"},
   { "Reconnect","Neu verbinden"},
   { "Month3",new String[]{"Jan","Feb","Mär","Apr","Mai","Jun","Jul","Aug","Sep","Okt","Nov","Dez"}},   
   { "OpAnd","und"},
   { "OpOr","oder"},
   { "OpNot","ohne"},
   { "DownloadOriginal","Origial herunterladen"},
   { "TitleViewAbout","Über Picapport"},
   { "TitleViewConfigServer","Server Konfigurieren"},
   { "TitleViewConfigServerError","Server Fehler"},
   { "TextViewConfigServer","Konfigurieren Sie den Port auf dem der Server laufen soll. Klicken Sie anschließend auf OK um die Einstellung zu übernehmen."},
   { "TextViewConfigServerError","Ein Fehler ist aufgetreten! Möglicherweise ist der konfigurierte Port bereits belegt. Konfigurieren Sie den Port auf dem der Server laufen soll. Klicken Sie anschließend auf OK um die Einstellung zu übernehmen."},
   { "ConfigServer.Button.Ok", "Ok" },
   { "ConfigServer.Button.Abort", "Abbruch" },
   { "ConfigServer.Button.Back", "Zurück" },
   { "ConfigServer.Button.Continue", "Weiter" },
   { "ConfigServer.InternWarningDialog.Title","Achtung!" },
   { "ConfigServer.InternWarningDialog.Text","Sie haben keine Änderung vorgenommen. Somit kann das Problem weiterhin existieren." },
   { "TitleViewLogfile","Log-Datei anzeigen"},
   { "LogFile.Title.Account", "Konto" },
   { "LogFile.Title.Status", "Status" },
   { "LogFile.Title.Date", "Datum" },
   { "LogFile.Title.From", "Absender" },
   { "LogFile.Title.Attachment", "Anhang" },
   { "LogFile.Title.File", "Datei" },
   { "LogFile.Title.BackupFile", "Backupdatei" },
   { "LogFile.Title.Title", "Titel" },
   { "LogFile.Title.Rating", "Bewertung" },
   { "LogFile.Title.Tags", "Tags" },
   { "LogFile.Title.Persons", "Personen" },
   { "LogFile.Title.HasDescription", "hat Beschreibung" },
   { "TitleMailEdit","E-Mail Postfächer bearbeiten"},
   { "MailEdit.CloseDialog.Title", "Fenster schließen?" },
   { "MailEdit.CloseDialog.Text", "Soll das Fenster wirklich geschlossen werden? \nNicht übernommene Änderungen werden möglicherweise verworfen." },
   { "MailEdit.Val.Pop3SSLPort", "995" },
   { "MailEdit.Val.Pop3Port", "110" },
   { "MailEdit.ToolTip.NoRules", "Für dieses Konto sind noch keine Regeln hinterlegt!" },
   { "MailEdit.ToolTip.Up", "Nach oben verschieben" },
   { "MailEdit.ToolTip.Down", "Nach unten verschieben" },
   { "MailEdit.ToolTip.CopyRule", "Kopie der Regel erstellen" },
   { "MailEdit.ToolTip.RemoveFromServer", "Löscht E-Mails des Absenders nach Abarbeitung aus\n"
                                         +"dem Postfach. (Das ist die Vorgabe)" },
   { "MailEdit.ToolTip.AccountRemoveUnmatchedMailsFromServer", "Entfernt alle E-Mails die zu keiner Regel\n"
                                                              +"passen aus dem Postfach. (Das ist die Vorgabe)" },
   { "MailEdit.Edit.CopyOf", "KopieVon" }, 
   { "MailEdit.ToolTip.MailRegEx", "E-Mail Adresse des Absenders für den diese Regel gilt.\n"
                                  +"\n"
                                  +"Folgende Eingaben sind erlaubt:\n"
                                  +"   name.nachname@mydomain.de -> genau diese Absendeadresse\n"
                                  +"   @mydomain.de -> alle Absender der Domain @mydomain.de\n"
                                  +"   name.nachname -> name.nachname auf beliebiger Domain. Z.B. name.nachname@gmail.com\n"
                                  +"   * -> beliebiger Absender\n"
                                  +"Für Experten:\n"
                                  +"   Stellen Sie ein Prozentzeichen % voran um vollständige Reguläre Ausdrücke zu benutzen.\n"
                                  +"Beispiel:\n"
                                  +"   %(name).*(@gmail.com) -> alle Absender die [name] enthalten und auf [gmail.com] enden.\n"
                                  +"Wichtig:\n"
                                  +"   Folgenden Zeichen muss ein \"\\\"(Backslash)  voran gestellt werden: ^(Carret) und \\(Backslash)" },
    { "MailEdit.ToolTip.CustomSavePath", "Ordnerstruktur unterhalb des Speicherpfades.\n"
                                        +"Benutzen Sie optional folgende Platzhalter\n"
                                        +"um Ihre Ordnerstruktur zu definieren:\n"
                                        +"   $YY$ = Jahr\n"
                                        +"   $MM$ = Monat\n"
                                        +"   $DD$ = Tag\n"
                                        +"   $H$ = Stunde\n"
                                        +"   $M$ = Minute\n"
                                        +"   $mail.sender$ = Absender\n"
                                        +"   $mail.localpart$ = lokaler Part zb. max.musterman\n"
                                        +"   $mail.domain$ = domain z.B. @gmail.com\n"
                                        +"\n"
                                        +"Die Angaben von Datum und Zeit beziehen sich auf das\n"
                                        +"Aufnahmedatum des Fotos.\n"
                                        +"\n"
                                        +"Beispiel:\n"
                                        +"   \\$YY$\\$MM$\\$mail.localpart$\n"
                                        +"ergibt:\n"
                                        +"   \\2014\\08\\max.mustermann"},
    { "MailEdit.ToolTip.SavePath", "Speicherpfad für empfangene Mails.\n"
                                  +"Sie können weitere Ordner in der Hauptapplikation hinzufügen.\n"
                                  +"\n"
                                  +"Die nachfolgende Option ermöglicht es, \n"
                                  +"eine Unterstruktur zu definieren."},
    { "MailEdit.ToolTip.CustomTags", "Fügen Sie weitere Tags zu den Metadaten des Fotos hinzu.\n"
                                    +"Tags müssen kommasepariert werden.\n"
                                    +"Beispiel:\n"
                                    +"   Natur,Fotograf,Mustermann " },
    { "MailEdit.ToolTip.DeleteAccount", "Konto löschen" },
    { "MailEdit.ToolTip.DeleteRule", "Regel löschen" },
    { "MailEdit.Screen.RuleEdit.Title.Edit", "Regel bearbeiten" },
    { "MailEdit.Screen.RuleEdit.Title.Create", "Regel anlegen" },
    { "MailEdit.Screen.RuleEdit.MailSender", "E-Mail Adresse Absender:" },
    { "MailEdit.Screen.RuleEdit.SavePath", "Speicherpfad" },
    { "MailEdit.Screen.RuleEdit.SavePathYYMMAA", "Jahr \\ Monat \\ Absender" },
    { "MailEdit.Screen.RuleEdit.SavePathYYAA", "Jahr \\ Absender" },
    { "MailEdit.Screen.RuleEdit.SavePathCustom", "Benutzerdefiniert:" },
    { "MailEdit.Screen.RuleEdit.ImageDescription", "Bildbeschreibung" },
    { "MailEdit.Screen.RuleEdit.AcceptImageTitle", "Bildtitel aus E-Mail Betreff" },
    { "MailEdit.Screen.RuleEdit.AcceptImageRating", "Bewertung aus Betreff übernehmen" },
    { "MailEdit.Screen.RuleEdit.AcceptImageDescription", "Beschreibung aus Betreff erstellen" },
    { "MailEdit.Screen.RuleEdit.Tags", "Eigene Tags hinzufügen" },
    { "MailEdit.Screen.RuleEdit.SenderTags", "Tags vom Absender im Betreff erlauben" },
    { "MailEdit.Screen.RuleEdit.BackupPath", "Backuppfad:" },
    { "MailEdit.Screen.RuleEdit.RemoveFromServer", "Mails vom Server löschen" },
    { "MailEdit.Screen.RuleEdit.ExamplePathLabel", "Beispiel:" },
    { "MailEdit.Screen.AccountCreate.Title", "Konto einrichten" },
    { "MailEdit.Screen.AccountCreate.Mail", "E-Mail" },
    { "MailEdit.Screen.AccountCreate.Password", "Kennwort" },
    { "MailEdit.Screen.AccountCreate.ServerIn", "Posteingangsserver (POP)" },
    { "MailEdit.Screen.AccountCreate.ServerInPort", "Port" },
    { "MailEdit.Screen.AccountCreate.SSL", "SSL" },
    { "MailEdit.Screen.AccountCreate.MsgInvalidMail", "*ungültige E-Mail" },
    { "MailEdit.Screen.AccountCreate.MsgLoginIncorrect", "Login fehlerhaft" },
    { "MailEdit.Screen.AccountCreate.MsgLoginCorrect", "Login fehlerfrei" },
    { "MailEdit.Screen.AccountCreate.RemoveUnmatchedMailsFromServer", "Entferne E-Mails ohne Regel vom Server" },
    { "MailEdit.Screen.AccountCreate.AdvancedSettings", "Erweiterte Einstellungen" },
    { "MailEdit.Screen.AccountCreate.MsgEMailAlreadyExists", "*E-Mail existiert bereits" },
    { "MailEdit.Screen.AccountEdit.Title", "Konto bearbeiten" },
    { "MailEdit.Screen.AccountManager.Title", "Konten verwalten" },
    { "MailEdit.Screen.AccountManager.ChooseAccount", "Konto wählen" },
    { "MailEdit.Screen.AccountManager.AddAccount", "+ Hinzufügen" },
    { "MailEdit.Screen.RulesManager.Title", "Regeln verwalten" },
    { "MailEdit.Screen.RulesManager.ChooseAccount", "Konto wählen" },
    { "MailEdit.Screen.RulesChoose.Title", "Alle Regeln" },
    { "MailEdit.Screen.RulesChoose.SubTitle", "Fotos von folgenden Adressen annehmen" },
    { "MailEdit.Screen.RulesChoose.AddAccount", "+ Hinzufügen" },
    { "MailEdit.Button.Ok", "Ok" },
    { "MailEdit.Button.Dismiss", "Verwerfen" },
    { "MailEdit.Button.Abort", "Abbrechen" },
    { "MailEdit.Button.Delete", "Löschen" },
    { "MailEdit.Button.Save", "Speichern" },
    { "MailEdit.Button.Connect", "Verbinden" },
    { "MailEdit.Button.Apply", "Anwenden" },
    { "MailEdit.Button.Test", "Test" },
    { "MailEdit.Button.Rules", "Regeln" },
    { "MailEdit.Button.Accounts", "Konten" },
    { "MailEdit.Button.Custom", "Benutzerdefiniert" },
    { "MailEdit.Button.Close", "Schließen" },
    { "MailEdit.Button.Choose", "Auswählen" },
    { "MailEdit.Button.Clear", "Entfernen" },
    { "MailEdit.Dialog.Title.DismissChangedValue", "Änderungen verwerfen?" },
    { "MailEdit.Dialog.Title.CautionWildcard", "Vorsicht Wildcard!" },
    { "MailEdit.Dialog.Title.PleaseEnterTheSenderAddress", "Absender Adresse fehlt!" },
    { "MailEdit.Dialog.Title.DuplicateSenderAddress", "Absender Adresse existiert bereits!" },
    { "MailEdit.Dialog.Title.BackupIllegalPath", "Pfad kann nicht gewählt werden!" },
    { "MailEdit.Dialog.Title.DeleteRule", "Regel löschen?" },
    { "MailEdit.Dialog.Title.DeleteAccount", "Konto löschen?" },
    { "MailEdit.Dialog.Title.NoSavePath", "Speicherpfad fehlt" },
    { "MailEdit.Dialog.Title.WrongRegEx", "Fehler im Regulären Ausdruck" },
    { "MailEdit.Dialog.Title.WrongMailFormat", "Absender E-Mail ungültig" },
    { "MailEdit.Dialog.Text.DismissChangedValue", "Sollen die vorgenommenen Änderungen wirklich verworfen werden?" },
    { "MailEdit.Dialog.Text.CautionWildcard", "Durch die Verwendung der Regel \"*\", werden andere Regeln nicht mehr greifen! Wollen Sie diese Regel trotzdem Speichern?" },
    { "MailEdit.Dialog.Text.PleaseEnterTheSenderAddress", "Bitte geben Sie in dem Feld \"E-Mail Adresse Absender\" einen Wert ein." },
    { "MailEdit.Dialog.Text.DuplicateSenderAddress", "Eine Regel mit dieser Absender Adresse existiert bereits. Bitte geben Sie einen anderen Wert ein." },
    { "MailEdit.Dialog.Text.BackupIllegalPath", "Dieser Ordner kann nicht gewählt werden, da er dem original Speicherpfad entspricht oder ein Unterpfad dessen ist. Bitte wählen Sie ein anderes Verzeichnis aus." },
    { "MailEdit.Dialog.Text.DeleteRule", "Soll diese Regel unwiderruflich gelöscht werden?" },
    { "MailEdit.Dialog.Text.DeleteAccount", "Soll das Konto unwiderruflich gelöscht werden?" },
    { "MailEdit.Dialog.Text.NoSavePath", "Es konnte konnte kein Speicherpfad gewählt werden. Überprüfen Sie in der Hauptapplikation, ob mindestens ein Bildverzeichnis gewählt wurde." },
    { "MailEdit.Dialog.Text.WrongRegEx", "Fehler im regulären Ausdruck" },
    { "MailEdit.Dialog.Text.WrongMailFormat", "Der eingegebene Wert für die Absender E-Mail Adresse ist nicht gültig." },
   { "cmdhelp-notavailable","Für dieses Kommando ist keine Hilfe verfügbar."},
   { "cmdhelp-addroot","Fügt dem Server ein neues Wurzelverzeichnis hinzu.\n"
                       +"  2 Parameter durch Komma getrennt:\n"
                       +"  1.Parameter: Eindeutige ID für das Verzeichnis\n"
                       +"  2.Parameter: Pfad zum Verzeichnis\n"
                       +"  Beispiel: addroot myPhotos, C:\\myphotos"},
   { "cmdhelp-dbstatus","Zeigt aktuellen Datenbankstatus (Anzahl Fotos etc.)"},
   { "cmdhelp-dbinit","Initialisiert die Datenbank nach dem nächsten Programmstart.\n"
                      +"WICHTIG: Dieser Befehl ist erst nach einem Neustart aktiv."},
   { "cmdhelp-exit","Beendet den PicApport-Server"},
   { "cmdhelp-help","Zeigt diese Hilfe an."},
   { "cmdhelp-hideintotray","Minimiert den PicApport-Server in den System-Tray"},
   { "cmdhelp-dbservice","Datenbankservice und Reorganisation\n"
                         +"  Dieser Befehl wird automatisch nach jedem Crawldurchlauf\n"
                         +"  gestartet.\n"
                         +"  Erzeugt fehlende Thumbnails in der Datenbank.\n"
                         +"  Dies kann notwendig sein, wenn in den jpg-Dateien\n"
                         +"  keine Thumbnails vorhanden waren.\n"
                         +"  Weiterhin werden nicht mehr existente Fotos aus der\n"
                         +"  Datenbank gelöscht"},
   { "cmdhelp-exportmetadata","Exportiert alle Metadaten der Datenbank in eine XML-Datei."},
   { "cmdhelp-removeroot","Entfernt ein Wurzelverzeichnis aus der Serverkonfiguration "
                          +" 1 Parameter:\n"
                          +"  1.Parameter: Eindeutige ID für das Verzeichnis\n"
                          +"  Beispiel: removeroot myPhotos"},
   { "cmdhelp-restorefromtray","Maximiert den PicApport-Server vom System-Tray"},
   { "cmdhelp-signalrootadded","@hide"},
   { "cmdhelp-signalrootremoved","@hide"},
   { "cmdhelp-startcrawler","Startet den Verzeichniscrawler.\n"
                            +"  Dies passiert automatisch nach Programmstart und dann alle 5 Minuten."},
   { "cmdhelp-startfetchmail","Ruft E-Mails von den konfigurierten Postfächern ab.\n"
                            +"  Dies passiert automatisch nach Programmstart und dann alle 9 Minuten."},
   { "cmdhelp-statusmessage","Gibt eine Nachricht auf der Benutzeroberfläche aus."},
   { "cmdhelp-stopdbworker","Beendet alle laufenden Datenbank-Aktionen"},
   { "cmdhelp-trace","Setzt den Tracelevel. Ein Parameter mit folgenden Möglichkeiten:\n"
                    +"  off -----> Keine Ausgabe\n"
                    +"  error ---> Nur Fehler\n"
                    +"  warning -> Fehler und Warnungen\n"
                    +"  info ----> Fehler und Warnungen und Infos\n"
                    +"  debug ---> Alles (Achtung! Server kann sehr langsam werden)"},
   { "cmdhelp-version","Zeigt aktuelle Programmversion."},
   { "cmdhelp-networkstatus","Zeigt die Netzwerkkonfiguration des Servers."},
   { "cmdhelp-status","Zeigt alle verfügbaren Stati an."},
   { "cmdhelp-reloadqueries","Lädt alle xml-Dateien aus dem Queries-Verzeichnis neu."},
   { "cmdhelp-createqueryicons","Erzeugt fehlende Icons für gespeicherte Abfragen."},
   { "cmdhelp-heapstatus","Zeigt Hauptspeicherstatus (Heap)(nach GC)."},
   { "cmdhelp-clearvidcache","Löscht alle vid-chaches aller sessions."},
   { "cmdhelp-env","Zeigt Environment und Konfigurationsparameter an."},
   { "cmdhelp-updateclientcache","Zwingt alle clients beim nächsten reload den cache zu aktualisieren."},
   { "cmdhelp-restart","Neustart einer Komponente. Ein Parameter mit folgenden Möglichkeiten:\n"
                       +"  server -----> neustart des internen Webservers\n"
                       +"                z.B. nachdem ein Port geändert wurde."},
  };


/**
 * Returns the static contents field itself each time, with no copy made here, so every caller
 * receives the same array instance. Changing an element through the returned reference would
 * therefore change the text that every later lookup sees.
 */
@Override
public Object[][] getContents()
  {return contents;}
}
