/*
 * Supplies German texts for login, parameter editing and templates as a key/value table that
 * getContents hands to the CcResourceBundle base class. Most values are plain strings or HTML.
 * Entries ending in ".Component" hold EsComponentFactory objects instead of text, and entries
 * ending in ".ToolTip" hold HTML for the key of the same stem. Numbered placeholders such as {0}
 * are filled in by whoever formats the text.
 */
package de.elbevia.base.parameterpool;

import de.elbevia.base.CcResourceBundle;

import net.brarara.guicontrols.EsComponentFactory;
import net.brarara.util.Html;

/**
 ********************************************************************************************
 *
 * Ressourcen fuer den VarPool
 *
 *******************************************************************************************
 */
public class Res_de extends CcResourceBundle
{


  /**
   * Folder prefix passed to Html.image. Static fields initialise in textual order, so this must
   * stay above BAUSTEIN_TIP or it would still be null there.
   */
  private static String imgPath = "images/";

  /**
   * HTML fragment made of the 32-Birne.gif image from imgPath followed by an enlarged bold "Tip!"
   * label.
   */
  private static final transient String BAUSTEIN_TIP = Html.image(imgPath,"32-Birne.gif")
                                                               +"<font size=\"+1\">"+"<b>"+"  Tip!"+"</b>"+"</font>";


  /**
   * A trailing _N in a key gives how many placeholders its text expects: LoginInfo_4 uses {0} to
   * {3}, and EDIT_ERROR_1 uses only {0}. The bracketed codes such as (CPP0001) are part of the
   * message text.
   */
  static final Object[][] contents = {
     {"LoginTitle",         "Parameterpflege: bitte anmelden"},
     {"LoginText",          "Anmeldeinformationen"},
     {"FehlerLogin",        "Benutzer oder Kennwort falsch !"},
     {"LoginInfo_4",        "<html><body style=\"font-family: sans-serif,Arial; font-size: 12pt\">"+
                            "<p>Die Datei <i>{2}</i>"+
                            "<p>auf der Maschine <i>{0}</i>"+
                            "<p>im Verzeichnis <i>{1}</i>"+
                            "<p>soll geladen werden."+
                            "<p>{3}"+
                            "</body></html>"},

     {"UserId",   "Benutzer"},
     {"UserId.Component",  new EsComponentFactory(0)},
     {"UserId"+".ToolTip",
        "<html><body>"+
           "<font size=\"-1\"><p><b>Benutzer</b>"+
           "<p>Zum Anmelden den Benutzer"+
           "<p>eingeben.</font></body></html>"
     },

     {"Passwort",   "Kennwort"},
     {"Passwort.Component",  new EsComponentFactory(1)},
     {"Passwort"+".ToolTip",
       "<html><body>"+
           "<font size=\"-1\"><p><b>Kennwort</b>"+
           "<p>Zum Anmelden das Kennwort"+
           "<p>eingeben. Die Gross/Kleinschreibung"+
           "<p>ist hierbei zu beachten.</font></body></html>"
     },

        {"PROPERTY_VALUE_ERROR_3","(CPP0001)\nBeim Einlesen eines Property-Wertes ist ein Fehler aufgetreten."+
                                  "\nName: <{0}>"+
                                  "\nWert: <{1}>"+
                                  "\nFehlertext: <{2}>"},

        {"VARPOOL_VALUE_ERROR_2","(CPP0002)\nBeim Setzen eines Property-Wertes ist ein Fehler aufgetreten."+
                                 "\nName: <{0}>"+
                                 "\nFehlertext: <{1}>"},

        {"EDIT_ERROR_1","(CPP0003)\nFehler beim Editieren eines Parameters.\nFehlertext: <{0}>"},

        {"AendernNichtErlaubt","Sie haben keine Berechtigung zum Speichern der Daten."},

        {"AendernNichtErlaubt.Title","Daten speichern ..."},

        {"Speichern",                  "Speichern"},

        {"SpeichernAlsTemplate",       "Speichern als Vorlage"},
        {"Template",                   "Vorlage"},
        {"TemplateName",               "Vorlagename"},
        {"LadenTemplate",              "Vorlage laden"},
        {"RemoveTemplate",             "Vorlage löschen"},

        {"Aendern",                 "Ändern"},
        {"Hinzufuegen",             "Hinzufügen"},
        {"AlleAuswaehlen",          "Alle auswählen"},

  };


  public Res_de ()
  {
  }

   /**
    * Returns the static array itself, so a change to an entry affects every Res_de instance.
    */
   @Override
   public Object[][] getContents() { return contents; }
}
