/*
 * Runs the whole game as one application state. enter loads settings and starts a splash. update
 * advances either the running level or the menu timers. paint draws whichever of three modes is
 * active: a level (level set, no message), a story MessageView held in screen, or a menu chosen by
 * screenState. keyPressed and keyReleased feed a screen state machine whose changes are queued
 * through requestTransition, with pendingLevel and pendingMenu, and applied by update on its next
 * call. Levels are read from two packed resource files through an offset table, while progress and
 * settings go to two record stores whose save and load methods must read fields in the order they
 * write them.
 */
package app;

import framework.AppState;
import framework.MIDletTemplate;
import framework.StateCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.AnimatedSprite;
import unnamed.LevelData;
import unnamed.MapHeader;
import unnamed.MessageView;
import unnamed.Fighter;
import unnamed.Item;
import unnamed.Mark;
import unnamed.MusicPlayer;
import unnamed.SpriteSet;
import unnamed.Sprite;
import unnamed.TileLayer;

public final class Game extends AppState {
	public static int stepCap = 50;

	private static int spareCounter = 0;
	private static int spareIndex = 0;

	/**
	 * Full canvas height in pixels. The world view always uses the top 132 rows and the HUD fills
	 * the rest, 28 rows at the default 160; relativeY scales by this value, so changing it moves
	 * every menu row.
	 */
	public static int screenHeight = 160;

	/**
	 * Indexed by menu level number minus one, except that selection 10 uses index 8 and 11 uses
	 * index 9: the first story message shown before that level, so selection 3 opens on message 2.
	 */
	public static int[] levelIds = {0, 1, 2, 4, 5, 6, 7, 9, 10, 12, 15};
	/**
	 * Same indexing as levelIds, but read by update as the number of messages shown in a row
	 * before the level loads. Selection 3 has 2, so messages 2 and 3 appear; selection 11 has 7
	 * and runs from 15 to the last message, skipping blank entries.
	 */
	public static int[] levelDifficulty = {1, 1, 2, 1, 1, 1, 2, 1, 2, 2, 7};
	/**
	 * Copies of levelIds and levelDifficulty for the selection being introduced; update compares
	 * the current message index against both to decide between the next message and the level.
	 */
	public static int currentLevelId;
	public static int currentDifficulty;

	/**
	 * Story messages indexed [language][message][page], with languages in languageIndex order 0 to
	 * 4. An entry whose first page starts with a space counts as blank and is skipped when
	 * advancing; message 21 is the last one and leads back to the main menu.
	 */
	public static String[][][] texts = {
		{
			{"IN 19XX ... VIOLENCE RULED THE STREETS OF NEW YORK CITY AFTER THE NUCLEAR WAR. EVEN WITH THE CRIME SYNDICATES GROWING BIGGER EVERY YEAR, TWO YOUNG MEN WERE BRAVE ENOUGH TO CHALLENGE THEM. WHILE THEIR NAMES WERE BILLY AND JIMMY LEE..."},
			{"THEY'RE ESCAPING IN THAT CHOPPER", "YOU'LL NEVER MAKE IT!", "MISSION 2 - AT THE HELIPORT."},
			{"HOLD IT", "YOU'LL NEVER ESCAPE FROM US", "G R A S P"},
			{"THE CHOPPER ESCAPED INTO THE NEON-FILLED NIGHT", "MISSION 3 - BATTLE IN THE CHOPPER"},
			{"THE CHOPPER IS LANDING ON A MYSTERIOUS ISLAND.", "MISSION 4 - UNDERSEA BASE."},
			{"WHERE DOES THIS PATH LEAD US?", "WE'VE GOT NO CHOICE BUT TO GO ON, THOUGH THIS IS THE WAY TO CERTAIN DEATH.", "MISSION 5 - FOREST OF DEATH."},
			{"WHERE IN THE WORLD ARE WE?","THERE IS EVIL IN THE AIR.","MISSION 6 - MANSION OF TERROR."}, 
			{"BILLY.... FROM HERE ON IT'S TOO DANGEROUS!"}, 
			{"I THINK I HEARD MA... MARIAN'S VOICE. THAT'S IMPOSSIBLE, OR IS IT?","MISSION 7 - TRAP ROOM."}, 
			{"O.K. GOONS, WHERE'S YOUR SLIME BALL BOSS HIDING?!","HA...HA...HA... YOU'LL NEVER DEFEAT OUR BOSS. YOU'LL ONLY DESTROY YOURSELVES.","MISSION 8 - THE DOUBLE ILLUSION."}, 
			{"IT'S IMPOSSIBLE... IT CAN'T BE HER!"}, 
			{"MA... MARIAN?","MISSION 9 - FINAL CONFRONTATION?"}, 
			{"THIS IS THE END OF THE LINE, DOUBLE DRAGONS. YOU ARE NO MATCH FOR ME OR MY ILLUSIONS. LET'S GO!"},
			{"I CAN'T BE BEATEN IN MY REVENGE FOR MARIAN. GET READY, SHADOW WARRIOR.","GO BILLY LEE!"}, 
			{"   "}, 
			{"IT APPEARS OUR BATTLE IS FINALLY OVER, BUT I WILL LEAVE YOU WITH THE LEGEND OF THE SHADOW...","IF THE ILLUSION SPREADS, THE EVIL WILL LIVE AGAIN. BUT IF TWO DRAGONS SOAR THROUGH THE SKY, AN ANGEL WILL FALL TO THE EARTH."},
			{"SOON... I WILL DIE AND YOU WILL JOIN ME. FAREWELL DOUBLE DRAGONS. HA, HA, HA!"}, 
			{".........","THE MYSTERIOUS WARRIOR DIED, LEAVING NO CLUE TO WHAT HIS LAST WORDS MEANT. BUT BILLY AND JIMMY FELT THEIR REVENGE WAS COMPLETE..."},
			{"WHEN TWO DRAGONS SOAR THROUGH THE SKY, AN ANGEL WILL FALL TO THE EARTH... ", "THAT NIGHT AN ANGEL DESCENDED FROM THE HEAVENS AND RETURNED MARIAN TO THE DOUBLE DRAGONS ALIVE AND WELL."}, 
			{"   "}, 
			{"   "},  
			{"THE END"}
		}, 
		{
			{"19XX... LA VIOLENCE RÈGNAIT À NEW YORK DÉVASTÉE PAR LA GUERRE NUCLÉAIRE. SEULS DEUX FRÈRES ONT OSÉ AFFRONTER LE SYNDICAT DU CRIME. LEURS NOMS: BILLY ET JIMMY LEE..." }, 
			{"ILS S'ÉCHAPPENT DANS CET HÉLICO !", "VOUS N'Y ARRIVEREZ JAMAIS !", "MISSION 2 - L'HÉLIPORT"}, 
			{"PAS SI VITE...", "VOUS NE NOUS ÉCHAPPEREZ PAS!", "C'EST GAGNÉ !"}, 
			{"L'HÉLICO S'EST ENVOLÉ DANS LA NUIT.","MISSION 3 - BATAILLE DANS LES AIRS"}, 
			{"L'HÉLICO A ATTERRI SUR UNE ILE MYSTÉRIEUSE.","MISSION 4 - BASE SOUS-MARINE"},
			{"OÙ NOUS CONDUIRA CE SENTIER ?","NOUS DEVONS CONTINUER, MÊME SI LA MORT NOUS ATTEND AU BOUT DU CHEMIN.","MISSION 5 - FORÊT DE LA MORT"},
			{"OÙ SOMMES-NOUS ?","LA SOURCE DU MAL EST PROCHE.","MISSION 6 - MANOIR DE LA TERREUR"},
			{"BILLY... C'EST DE LA FOLIE QUE D'ALLER PLUS LOIN !"},
			{"JE CROIS QUE J'AI ENTENDU LA VOIX DE MARIANNE. MAIS C'EST IMPOSSIBLE !","MISSION 7 - SALLE DES PIÈGES"},
			{"BANDE DE SALAUDS, OÙ SE CACHE VOTRE CHEF ?","HA...HA... NOTRE CHEF EST INVINCIBLE. VOTRE MORT EST CERTAINE.","MISSION 8 - DOUBLE ILLUSION"},
			{"C'EST IMPOSSIBLE ! ÇA NE PEUT PAS ÊTRE ELLE !"},
			{"MA... MARIANNE ","MISSION 9 - CONFRONTATION FINALE "},
			{"VOTRE FIN EST PROCHE, DOUBLES DRAGONS. VOUS N'AVEZ AUCUNE CHANCE CONTRE MOI OU À MES ILLUSIONS."},
			{"TU NE M'ARRÊTERAS PAS. JE DOIS VENGER MARIANNE. EN GARDE, GUERRIER DES OMBRES.","VAS-Y, BILLY LEE !"},
			{"   "},
			{"NOTRE LUTTE EST TERMINÉE. ÉCOUTEZ LA LÉGENDE DE L'OMBRE...","SI L'ILLUSION SE RÉPAND, LE MAL RENAÎTRA. MAIS QUAND DEUX DRAGONS TRAVERSENT LE CIEL, UN ANGE SE RÉVEILLE SUR TERRE."},
			{"BIENTÔT... JE SERAI MORT ET VOUS ME REJOINDREZ. ADIEU, DOUBLES DRAGONS. HA, HA, HA !"}, 
			{".........","LE MYSTÉRIEUX GUERRIER EST MORT, SANS EN DIRE PLUS SUR LA LÉGENDE. MAIS BILLY ET JIMMY SAVAIENT QU'ILS AVAIENT EU LEUR REVANCHE."},
			{"LORSQUE DEUX DRAGONS TRAVERSENT LE CIEL, UN ANGE SE RÉVEILLE SUR TERRE. ", "CETTE NUIT UN ANGE EST DESCENDU DU CIEL ET LEUR A RETOURNÉ MARIANNE SAINE ET SAUVE."}, 
			{"   "}, 
			{"   "}, 
			{"FIN"}
		}, 
		{
			{"19XX... NACH DEM ATOMKRIEG HERRSCHT GEWALT AUF DEN STRASSEN VON NEW YORK. ABER ZWEI JUNGE MÄNNER WAREN TAPFER GENUG, GEGEN DAS ORGANISIERTE VERBRECHEN VORZUGEHEN. IHRE NAMEN WAREN BILLY UND JIMMY LEE..."}, 
			{"SIE ENTKOMMEN IN DEM CHOPPER", "IHR KRIEGT UNS NIE!", "MISSION 2 - AM HELIPORT"}, 
			{"WARTE MAL", "IHR ENTKOMMT UNS NICHT","GEFASST!"}, 
			{"DER CHOPPER IST IN DIE NEON HELLE NACHT ENTKOMMEN","MISSION 3 - KAMPF IM CHOPPER"}, 
			{"DER CHOPPER LANDET AUF EINER VERBORGENEN INSEL.","MISSION 4 - UNTERWASSERBASIS"},
			{"WO GEHT ES HIER LANG?","WIR MÜSSEN WEITER, AUCH WENN DIESER WEG IN DEN SICHEREN TOD FÜHRT.","MISSION 5 - TODESWALD"},
			{"WO SIND WIR?","ICH SPÜRE BÖSES.","MISSION 6 - HAUS DES TERRORS"},
			{"BILLY... VON HIER IST ES ZU GEFÄHRLICH!"},
			{"ICH HABE MA... MARIAN GEHÖRT. DAS KANN DOCH NICHT SEIN, ODER?","MISSION 7 - DIE FALLE"},
			{"OK, IHR FLASCHEN, WO VERSTECKT SICH EUER FEIGER BOSS?!","HA! GEGEN UNSEREN BOSS KOMMT IHR NIE AN. IHR WERDET NUR SELBST UNTERGEHEN.","MISSION 8 - DOPPELTE TÄUSCHUNG."},
			{"UNMÖGLICH... DAS KANN SIE NICHT SEIN!"},
			{"MA... MARIAN?","MISSION 9 - LETZTE KONFRONTATION?"},
			{"DAS WAR'S, DOPPELDRACHEN. IHR KOMMT NICHT AN GEGEN MICH ODER MEINE ILLUSIONEN. LOS GEHT'S!"},
			{"NICHTS KANN MICH STOPPEN. ICH MUSS MARIAN RÄCHEN. KOMMT HER, SCHATTENKRIEGER!","LOS, BILLY LEE!"}, 
			{"   "},
			{"UNSER KAMPF IST ENDLICH VORBEI. JETZT ERZÄHLE ICH EUCH DIE LEGENDE DES SCHATTEN... ","WENN SICH DIE TÄUSCHUNG AUSBREITET, ERWACHT DAS BÖSE ZUM LEBEN. ABER WENN ZWEI DRACHEN FLIEGEN, LANDET EIN ENGEL AUF DER ERDE. "},
			{"BALD... STERBE ICH UND NEHME DICH MIT. LEBT WOHL, DOPPELDRACHEN, HA, HA, HA!"}, 
			{".........","DER GEHEIMNISVOLLE KRIEGER IST TOT, NIEMAND VERSTEHT SEINE LETZTEN WORTE. ABER FÜR BILLY UND JIMMY WAR DIE RACHE KOMPLETT."},
			{"WENN ZWEI DRACHEN FLIEGEN, LANDET EIN ENGEL AUF DER ERDE... ", "DIESE NACHT LANDETE EIN ENGEL AUS DEM HIMMEL UND BRACHTE DEN DOPPELDRACHEN MARIAN HEIL UND GESUND ZURÜCK."}, 
			{"   "}, 
			{"   "}, 
			{"ENDE "}
		}, 
		{
			{"19XX... LA VIOLENCIA REINA EN LAS CALLES DE NUEVA YORK TRAS LA GUERRA NUCLEAR. AUNQUE LAS ORGANIZACIONES MAFIOSAS CRECEN CADA AÑO, DOS JÓVENES VALIENTES SE ATREVEN A DESAFIARLAS. SE LLAMAN BILLY Y JIMMY LEE..." }, 
			{"SE ESCAPAN EN ESE HELICÓPTERO", "¡NUNCA LO CONSEGUIRÉIS!", "MISIÓN 2 - EL HELIPUERTO"}, 
			{"NO TAN RÁPIDO","NUNCA ESCAPARÉIS", "¡YA SOIS MÍOS!"}, 
			{"EL HELICÓPTERO SE ESCAPA EN LA NOCHE", "MISIÓN 3 - LUCHA EN EL HELICÓPTERO"}, 
			{"EL HELICÓPTERO ATERRIZA EN UNA ISLA MISTERIOSA.", "MISIÓN 4 - BASE SUBMARINA"},
			{"¿A DÓNDE LLEVA ESTE CAMINO?","SÓLO NOS QUEDA SEGUIR, AUNQUE EL CAMINO NOS LLEVE A UNA MUERTE SEGURA.","MISIÓN 5 - BOSQUE MORTAL"},
			{"¿DÓNDE ESTAMOS?","PRESIENTO ALGO MALO.","MISIÓN 6 - LA CASA DEL TERROR."},
			{"BILLY, A PARTIR DE AQUÍ ES MUY PELIGROSO." },
			{"ME PARECE HABER OÍDO LA VOZ DE MARIAN. PERO ESO ES IMPOSIBLE, ¿NO?","MISIÓN 7 - EL FOSO."},
			{"MUY BIEN, MATONES, ¿DÓNDE SE ESCONDE VUESTRO JEFE?","¡JA, JA, JA! NUNCA ACABARÉIS CON NUESTRO JEFE. MORIRÉIS EN EL INTENTO.","MISIÓN 8 - ILUSIÓN DOBLE."},
			{"ES IMPOSIBLE... ¡NO PUEDE SER ELLA!"},
			{"¿MARIAN?","MISIÓN 9 - CONFRONTACIÓN FINAL"},
			{"FIN DE LA HISTORIA, HERMANOS DRAGÓN. NO SOIS NADA COMPARADOS CONMIGO Y MIS ILUSIONES. ¡VAMOS ALLÁ!"},
			{"NO PUEDES DETENERME. VENGARÉ A MARIAN. PREPÁRATE, GUERRERO EN LA SOMBRA."," "}, 
			{"   "},
			{"LA BATALLA LLEGA A SU FIN. DEJA QUE TE EXPLIQUE LA LEYENDA DEL GUERRERO EN LA SOMBRA...", "SI LA ILUSIÓN SE EXTIENDE, EL MAL VOLVERÁ A REINAR. PERO CUANDO DOS DRAGONES SURQUEN EL CIELO, UN ÁNGEL CAERÁ EN LA TIERRA."},
			{"PRONTO MORIRÉ Y VOSOTROS ME ACOMPAÑARÉIS. ADIÓS, HERMANOS DRAGÓN. ¡JA, JA, JA!"}, 
			{".........","AUNQUE EL GUERRERO MISTERIOSO MUERE SIN EXPLICAR SUS ÚLTIMAS PALABRAS, BILLY Y JIMMY HAN COMPLETADO SU VENGANZA."},
			{"CUANDO DOS DRAGONES SURQUEN EL CIELO, UN ÁNGEL CAERÁ EN LA TIERRA... ", "AQUELLA NOCHE, UN ÁNGEL BAJÓ DEL CIELO Y DEVOLVIÓ A MARIAN SANA Y SALVA A LOS HERMANOS DRAGÓN."}, 
			{"   "}, 
			{"   "}, 
			{"FIN"}
		}, 
		{
			{"19XX... LA VIOLENZA REGNA NELLE STRADE DI NEW YORK DOPO LA GUERRA NUCLEARE. NONOSTANTE LE BANDE CRIMINALI AUMENTINO OGNI ANNO, DUE UOMINI SI DIMOSTRANO TALMENTE CORAGGIOSI DA SFIDARLI. SONO BILLY E JIMMY LEE..."}, 
			{"STANNO SCAPPANDO \nCON \nQUELL'ELI- \nCOTTERO", "NON CE LA FARETE MAI!", "MISSIONE 2 - ALL'ELIPORTO"}, 
			{"NON COSÌ VELOCE", "NON CI SCAPPERETE MAI", "PRESO!"}, 
			{"L'ELICOTTERO È VOLATO VIA NELLA NOTTE ILLUMINATA", "MISSIONE 3 - LOTTA NELL'ELICOTTERO"}, 
			{"L'ELICOTTERO ATTERRA SU UN'ISOLA MISTERIOSA.", "MISSIONE 4 - BASE SOTTOMARINA"},
			{"DOVE CONDUCE QUESTA STRADA?","NON POSSIAMO FARE ALTRO CHE PROSEGUIRE, ANCHE SE QUESTO CI PORTERÀ ALLA MORTE.","MISSIONE 5 - LA FORESTA DELLA MORTE"},
			{"DOVE SIAMO?","SENTO QUALCOSA DI MALVAGIO.","MISSIONE 6 - LA DIMORA DEL TERRORE."},
			{"BILLY... DA QUI IN POI È TROPPO PERICOLOSO!"},
			{"MI SEMBRA DI SENTIRE LA VOCE DI MA... MARIAN. È IMPOSSIBILE O È LEI?","MISSIONE 7 - LA TRAPPOLA."},
			{"OK, BANDITI. DOVE SI NASCONDE QUEL BAVOSO DEL CAPO?","AH, AH, AH! NON SCONFI- \nGGERETE MAI IL CAPO. RIUSCIRETE SOLO A FARVI UCCIDERE.","MISSIONE 8 - LA DOPPIA ILLUSIONE."},
			{"È IMPOSSIBILE... NON PUÒ ESSERE LEI!"},
			{"MA... MARIAN?","MISSIONE 9 - CONFRONTO FINALE?"},
			{"È LA FINE, DRAGHI. NON CE LA FARETE CONTRO DI ME O LE MIE ILLUSIONI OTTICHE. VEDIAMO COSA SAPETE FARE!"},
			{"NON PUOI FERMARMI. DEVO VENDICARE MARIAN. ATTENTO A TE GUERRIERO DELL'OMBRA.","VAI, BILLY LEE!"}, 
			{"   "},
			{"LA BATTAGLIA È FINITA. VI RACCONTERÒ LA LEGGENDA DELL'OMBRA...","SE SI DIFFONDE L'ILLUSIONE, IL MALE VIVRÀ DI NUOVO. MA SE I DUE DRAGHI VOLERANNO NEI CIELI, UN ANGELO CADRÀ SULLA TERRA."},
			{"PRESTO... MORIRÒ E VOI MI RAGGIUNGERETE. ADDIO, DRAGHI AH, AH, AH!"}, 
			{".........","IL GUERRIERO MISTERIOSO È MORTO SENZA FAR CAPIRE IL SIGNIFICATO DELLE SUE PAROLE, MA BILLY E JIMMY SENTONO CHE LA VENDETTA È COMPLETA."},
			{"QUANDO DUE DRAGHI VOLERANNO NEI CIELI, UN ANGELO CADRÀ SULLA TERRA...", "QUELLA NOTTE UN ANGELO SCESE DAL PARADISO RIPORTANDO MARIAN VIVA VEGETA AI DUE DRAGHI."}, 
			{"   "}, 
			{"   "}, 
			{"FINE"}
		}
	};

	/**
	 * Rows of the language screen; the chosen position becomes languageIndex, which saveScores
	 * stores as a byte.
	 */
	private String[] languageNames = {"english", "français", "deutsch", "español", "italiano" }; 

	/**
	 * Per-language credit headings indexed by languageIndex. Each ends with a newline so
	 * drawScrollingText begins the entry after it on a fresh line.
	 */
	private String[] versionLabels = {"Mobile Version\n", "Version mobile\n", "Handy-Version\n", "Versión para móvil\n", "Versione mobile\n"};
	private String[] developedByLabels = {"Developed By\n", "Développé par\n", "Entwickelt von\n", "Desarrollado por\n", "Sviluppato da\n"};
	private String[] leadProgrammerLabels = {"Lead Programmer\n", "Programmeur en chef\n", "Lead-Programmierer\n", "Jefe de programación\n", "Primo programmatore\n"};
	private String[] programmerLabels = {"Programmers\n", "Programmeurs\n", "Programmierer\n", "Programadores\n", "Programmatori\n" };
	private String[] musicLabels = {"Music by\n", "Musique\n", "Musik von\n", "Música\n", "Musica di\n"};
	private String[] graphicsLabels = {"Graphics Remade By\n", "Recréation graphique\n", "Grafikumarbeitung von\n", "Gráficos\n", "Grafica ricompilata da\n"};
	/**
	 * Built by buildCredits for the current language. It is rebuilt after loadScores restores a
	 * language and after the language screen applies one, and must be rebuilt whenever
	 * languageIndex changes elsewhere.
	 */
	private String creditsText;

	/**
	 * Joins fixed credit lines with the headings for languageIndex. Every label array needs an
	 * entry for each of the five languages, since an index past its end throws here.
	 */
	private void buildCredits() {		
		creditsText = null;

		creditsText = "Double Dragon 2\nThe Revenge\n" + versionLabels[languageIndex] + "V1.0.0\n\n" 
				+ "™ & ©" + " 2007\n" 
				+ "Harbor Holdings Inc.\n\n" 
				+ "(p) 2007\n" 
				+ "Northgate Media plc\n\n" 
				+ developedByLabels[languageIndex] 
				+ "Bluefield Studio\n\n" 
			+ leadProgrammerLabels[languageIndex] 
				+ "Alex Carter\n\n" 
			+ programmerLabels[languageIndex] 
				+ "Sam Porter\n" 
				+ "Chris Dalton\n\n" 
			+ graphicsLabels[languageIndex] 
				+ "Robin Hale\n" 
				+ "Jordan Reed\n\n" 
			+ musicLabels[languageIndex] 
				+ "music.example";
	}

	/**
	 * One help page per language, shown in screenState 9 through drawScrollingText. Newlines force
	 * breaks, and spaces are the only other points where a line may wrap.
	 */
	private String[] helpTexts = {"NOTE: You can also redefine keys in the OPTIONS menu\n\nUse * and 0 to attack left or right.  This will result in either a forward Punch or back Kick attack depending upon which way player is facing.\n\nTo jump straight up in the air press 7.\n\nTo jump forwards press 7 whilst walking forward.\n\nTo perform a Jump Kick press * or 0 whilst jumping.\n\nTo perform a Cyclone Kick press * or 0 at the top height of a jump.\n\nTo perform an uppercut use a Punch attack on a stunned enemy.\n\nTo grab an enemy walk into them when they are stunned.\n\nNOTE: not all enemies can be grabbed.\n\nFrom GRAB:\n\nPress back Kick to throw enemy over shoulder.\n\nPress Punch to knee the enemy.\n\nPress down to deliver an elbow attack.\n\nPress up to deliver a kick attack.\n\nTo pick up a weapon press Punch while standing over it.\n\nTo use a weapon press Punch.\n\nSPECIAL MOVES:\n\nHyper Uppercut\nPress Punch when landing from a jump or about to stand back up from being knocked down.\n\nHyper Knee\nPress back Kick when landing from a jump or about to stand back up from being knocked down.\n\nNOTE:\nTiming is crucial to perform a special attack, practice them well and you will be able to master the game.\n\nPress the right softkey in game to pause and return to the main menu.\n\nGame progress will be saved automatically.", 
																	"REM: Vous pouvez reprogrammer les touches dans le menu OPTIONS.\n\nAttaque à gauche ou à droite: appuyer sur * et 0. En fonction de\n l'orientation, cela donne un coup de poing avant ou un coup de pied arrière.\n\nSaut vers le haut: appuyer sur 7.\n\nSaut vers l'avant: appuyer sur 7 en marchant.\n\nCoup de pied sauté: appuyer sur * ou sur 0 pendant un saut.\n\nCoup de pied circulaire: appuyer sur * ou sur 0 à l'apogée du saut.\n\nUppercut: lancer un coup de poing sur un ennemi sonné.\n\nSaisir un ennemi: marcher sur lui lorsqu'il est sonné.\n\nREM: certains ennemis ne peuvent pas être saisis.\n\nLorsqu'un ennemi est saisi:\n\nLancer par dessus l'épaule: lancer un Coup de pied arrière.\n\nCoup de genou: lancer un Coup de poing.\n\nCoup de coude\u00a0: appuyer sur Bas.\n\nCoup de pied\u00a0: appuyer sur Haut.\n\nRamasser une arme: se placer au-dessus de l'arme et appuyer sur Coup de poing.\n\nUtiliser une arme: appuyer sur Coup de poing.\n\nMOUV. SPÉCIAUX:\n\nHyper-uppercut\nAppuyer sur Coup de poing en fin de saut ou en se relevant.\n\nHyper-genou\nAppuyer sur Coup de pied arrière en fin de saut ou en se relevant.\n\nREM:\n\nLes attaques spéciales exigent une bonne coordination. Exercez-vous pour devenir un champion.\n\nPour mettre le jeu en pause et revenir au menu principal, appuyez sur la touche de sélection droite.\n\nVotre progression est enregistrée automatiquement.", 
																	"HINWEIS: Die Tastenbelegung kann im Menü OPTIONEN geändert werden.\n\nMit * und 0 links oder rechts angreifen. Je nach Richtung des Spielers ist das ein Schlag nach vorn oder ein Tritt nach hinten.\n\nMit 7 gerade nach oben springen. \n\nZum Vorwärtssprung beim Gehen 7 drücken.\n\nFür Sprungtritt beim Springen * oder 0 drücken.\n\nFür Cyclone-Tritt auf Sprunghöhe * oder 0 drücken.\n\nFür Aufwärtshaken benommenen Feind mit Schlag angreifen.\n\nUm Feind zu fassen, auf ihn zugehen, wenn er benommen ist.\n\nHINWEIS: Nicht alle Feinde lassen sich festhalten.\n\nAb GRAB:\n\nMit Zurück Kick Feind über Schulter werfen.\n\nMit Punch das Knie in den Feind rammen.\n\nPfeil runter für Ellenbogen- \nschlag. \n\nPfeil hoch für Kickangriff.\n\nUm eine Waffe zu nehmen, Punch drücken, während du darüber stehst.\n\nUm Waffe anzuwenden, Punch drücken. \n\nSPEZIAL- \nBEWEGUNGEN: \n\nHyper-Haken \nBeim Landen nach einem Sprung oder nach dem Aufstehen Punch drücken. \n\nHyper-Knie \nBeim Landen nach einem Sprung oder nach dem Aufstehen Zurück Kick drücken. \n\nHINWEIS \n\nFür den Erfolg einer Spezial- \nbewegung ist das richtige Timing entscheidend. Und Übung macht hier den Meister. \n\nMit dem rechten Softkey hältst du das Spiel an und geht zurück zum Hauptmenü. \n\nDer Spielstand wird automatisch gespeichert.", 
																	"NOTA: Puedes redefinir las teclas en el menú OPCIONES\n\nUsa * y 0 para atacar a izquierda o derecha. Darás un puñetazo alante o una patada atrás en función de donde mire el jugador.\n\nPara saltar hacia arriba, pulsa 7. \n\nPara saltar hacia adelante, pulsa 7 mientras caminas.\n\nPara dar una patada voladora, pulsa * o 0 mientras saltas.\n\nPara dar una patada ciclón, pulsa * o 0 en el punto más alto de un salto.\n\nPara dar un gancho, dale un puñetazo a un enemigo aturdido.\n\nPara sujetar a un enemigo, camina hacia él cuando esté aturdido.\n\nNOTA: no todos los enemigos se dejan sujetar.\n\nRival sujeto:\n\nPulsa patada para lanzar al enemigo por encima del hombro.\n\nPulsa puñetazo para dar un rodillazo.\n\nPulsa abajo para dar un codazo.\n\nPulsa arriba para dar una patada.\n\nPara coger un arma, pulsa puñetazo estando junto a ella.\n\nPara usar el arma, pulsa puñetazo.\n\nMOVIM. ESPECIALES:\n\nSupergancho\nPulsa puñetazo al caer de un salto o al ponerte en pie tras haber sido derribado.\n\nRodillazo\nPulsa patada al caer de un salto o al ponerte en pie tras haber sido derribado.\n\nNOTA:\n\nLa sincronización es crucial a la hora de realizar un ataque especial. Práctica bien para convertirte en el rey del juego.\n\nPulsa la tecla de selección derecha en juego para poner pausa e ir al menú principal.\n\nEl progreso del juego se guardará automáticamente.", 
																	"NOTA: nel menu OPZIONI è possibile anche ridefinire i tasti\n\nUsare * e 0 per attaccare a destra o a sinistra. Il risultato può essere un Pugno in avanti o un Calcio all'indietro in base alla posizione del giocatore.\n\nPer saltare dritto in alto premere 7.\n\nPer saltare in avanti premere 7 camminando in avanti.\n\nPer eseguire un Calcio con salto premere * o 0 mentre si salta.\n\nPer eseguire un Calcio ciclone premere * o 0 nel punto più alto di un salto.\n\nPer eseguire un montante attaccare con un Pugno un nemico intontito.\n\nPer afferrare un nemico camminare verso di lui mentre è intontito.\n\nNOTA: non tutti possono essere afferrati.\n\nDa AFFERRA:\n\nEseguire un Calcio all'indietro per lanciare il nemico.\n\nColpirlo con un Pugno per farlo cadere.\n\nPremi giù per sferrare una gomitata.\n\nPremi su per sferrare un calcio.\n\nPer raccogliere un'arma premere Pugno mentre ci si trova sopra di essa.\n\nPer usare un'arma premere Pugno.\n\nMOSSE SPECIALI:\n\nIpermontante\nPremere Pugno atterrando da un salto o quando ci si rialza dopo essere stati atterrati.\n\nIperginocch.\nPremere Calcio all'indietro atterrando da un salto o quando ci si rialza dopo essere stati atterrati. \n\nNOTA:\n\nIl tempo è un fattore fondamentale per eseguire un attacco speciale, esercitati bene e sarai pronto a vincere la partita.\n\nPremere il softkey destro in partita per la pausa e tornare al menu principale.\n\nLa partita verrà salvata automaticamente."};

	/**
	 * Soft-key labels indexed by languageIndex. Select, yes and change are drawn at the bottom
	 * left and back, no and exit at the bottom right, matching the keys each screen accepts.
	 */
	private String[] yesWords = {"yes", "oui","ja", "sí", "sì" };
	private String[] noWords = {"no", "non", "nein", "no", "no" };
	private String[] backWords = {"back", "retour", "zurück", "volver", "indietro" };
	private String[] selectWords = {"select", "sélect.", "auswählen", "selec.", "seleziona" };
	private String[] saveWords = {"save", "enreg.", "speichern", "guardar", "salva" };
	private String[] onWords = {" on", " act.", " an", " sí", " on" };
	private String[] offWords = {" off", " dés.", " aus", " no", " off" };
	private String[] changeWords = {"change", "modifier", "ändern", "cambiar", "cambia" };
	private String[] exitWords = {"exit", "quitter", "ende", "salir", "esci" };
	private String[] volumeWords = {"volume", "volume", "lautstärke", "volumen", "volume" };
	public static String[] loadingWords = {"loading...", "chargement...", "wird geladen", "cargando...", "caricamento..." };
	private String[] gameOverWords = {"GAME OVER", "GAME OVER", "GAME OVER", "FIN DE LA PARTIDA", "FINE DEL GIOCO" };
	private String[] musicPrompts = {"Do you want to enable music?", "Activer la musique?", "Musik anstellen?", 
										"¿Quieres activar la música?", "Attivare la musica?" };
	private String[] exitPrompts = {"Are you sure you want to exit?", "Êtes-vous sûr de vouloir quitter?", "Spiel wirklich beenden?", 
										"¿Seguro que quieres salir?", "Uscire?" };
	private String[] resetPrompts = {"Are you sure you want to reset hi-score?", "Effacer les meilleurs scores?", "Highscore wirklich zurücksetzen?", 
										"¿Quieres borrar la máxima puntuación?", "Reimpostare i record?" };
	private String[] progressLostPrompts = {"Current game progress will be lost, are you sure?", "La partie en cours sera perdue. Êtes-vous sûr?", "Aktueller Stand geht verloren. Wirklich?", 
										"El progreso actual se perderá. ¿Continuar?", "La partita non verrà salvata. Continuare?" };

	/**
	 * Nine rows for screenState 2. The cursor position plus one is the level to load, except that
	 * the ninth row is turned into 10 by keyPressed.
	 */
	private String[] levelNames = {"level1", "level2", "level3", "level4", "level5", "level6", "level7", "level8", "level9" };		
	/**
	 * Main menu rows in order continue, new game, options, help, about. keyPressed and paint both
	 * rely on these five positions.
	 */
	private String[][] menuItems = { {"continue", "new game", "options", "help", "about" }, 
										{"continuer", "nouvelle partie", "options", "aide", "à propos de..." }, 
										{"weiter", "neues spiel", "optionen", "hilfe", "info über" }, 
										{"continuar", "nueva partida", "opciones", "ayuda", "acerca de" }, 
										{"continua", "nuova partita", "opzioni", "guida", "informazioni" } };
	/**
	 * Three skill rows. Rows above maxSkillIndex are greyed and the cursor cannot reach them; the
	 * chosen position becomes selectedSkill, and 2 doubles enemy health in spawnActor.
	 */
	private String[][] skillLevels = { {"beginner", "master", "supreme master" }, 
										{"débutant", "expert", "champion" }, 
										{"anfänger", "master", "supreme master" }, 
										{"principiante", "maestro", "supermaestro" }, 
										{"principiante", "maestro", "maestro supremo" } };
	/**
	 * Seven option rows whose positions are the case labels in keyPressed. Rows 1 and 3 are never
	 * drawn and the cursor jumps over them, so sound effects and vibrations cannot be toggled from
	 * this screen.
	 */
	private String[][] optionItems = {{"music", "sound effects", "volume", "vibrations", "clear high score", "controls", "language" }, 
										{"musique", "effets audio", "volume", "vibrations", "effacer meil. scores", "commandes", "langue" }, 
										{"musik", "soundeffekte", "lautstärke", "vibrationen", "highscore löschen", "steuerung", "sprache" }, 
										{"música", "efectos sonido", "volumen", "vibración", "borrar máx. punt.", "controles", "idioma" }, 
										{"musica", "effetti sonori", "volume", "vibrazioni", "cancella record", "controlli", "lingua" } };
	/**
	 * Eight labels for key slots 0 to 7. Slot 8 of keyCodes has no row, so the controls screen
	 * never changes its code.
	 */
	private String[][] controlLabels = {{"move right", "move left", "move up", "move down", "attack right", "attack left", "jump ", "jump forward" }, 
										{"dépl. droite", "dépl. gauche", "dépl. haut", "dépl. bas", "attaq. à droite", "attaq. à gauche", "saut ", "saut avant" }, 
										{"nach rechts", "nach links", "nach oben", "nach runten", "angriff rechts", "angriff links", "sprung ", "nach vorn" }, 
										{"mover derecha", "mover izquierda", "mover arriba", "mover abajo", "atacar derecha", "atacar izq.", "saltar", "saltar adelante" }, 
										{"destra", "sinistra", "su", "giù", "attacco destro", "attacco sinist.", "salto", "salto in avanti" } };
	private String[] scoreWords = {"score", "score", "score", "puntos", "punti" };
	private String[] hiscoreWords = {"hiscore", "m.score", "hiscore", "máx", "record" };
	
	/**
	 * Highlighted row of the menu on screen. On the language screen it is also the previewed
	 * language, which is why enter sets it to 0 on a first run.
	 */
	private int menuCursor;

	private int levelCursor;

	/**
	 * Top-left corner of the view in logical map pixels, whole pixels rather than the 8.8 fixed
	 * point of actor positions. updateCamera keeps it inside the map and the current wave.
	 */
	public static int cameraX;
	public static int cameraY;

	/**
	 * Player position in the view right after a level loads: 170 * 64 >> 8 = 42 logical pixels
	 * from the left and 175 * 192 >> 8 = 131 from the top, where 170 and 175 are the view width
	 * and height from toLogicalWidth.
	 */
	private int viewOffsetX = toLogicalWidth(128) * 64 >> 8;
	private int viewOffsetY = toLogicalWidth(132) * 192 >> 8;

	/**
	 * Dead zone of updateCamera in logical pixels. The camera moves only when the player is left
	 * of 42 or right of 127 in the 170-wide view, or above 87 or below 142 in the 175-high view.
	 */
	private static int cameraMarginLeft = toLogicalWidth(128) * 64 >> 8;
	private static int cameraMarginRight = toLogicalWidth(128) * 192 >> 8;
	private static int cameraMarginTop = toLogicalWidth(132) * 128 >> 8;
	private static int cameraMarginBottom = toLogicalWidth(132) * 208 >> 8;
	/**
	 * Largest move per axis per update when the camera chases its target, in logical pixels.
	 */
	private static int cameraStep = 7;

	private static TileLayer tileMap;
	/**
	 * Current level, null while a menu or message is up. It is the main switch between the game
	 * and menu branches of update, paint, keyPressed and keyReleased.
	 */
	public static LevelData level;
	/**
	 * The same object as actors[0] while a level runs. releaseLevel releases it but does not clear
	 * this field, so lives and score can still be read between levels.
	 */
	public static Fighter player;
	/**
	 * Slot 0 holds the player and slots 1 to actorCount hold enemies with no gaps; five slots
	 * allow four enemies at most.
	 */
	public static Fighter[] actors = new Fighter[5];

	/**
	 * Up to three live items packed in slots 0 to itemCount - 1; spawnItem and addItem drop any
	 * item offered when all three are used.
	 */
	public static Item[] items = new Item[3];
	public static int itemCount = 0;

	/**
	 * The edge marker in four orientations, built in enter from one image and chosen by markerSide
	 * in paint.
	 */
	private Image[] pawImages = new Image[4];

	/**
	 * Milliseconds left for the edge marker. update counts it down by delta and clears markerSide
	 * once it has gone negative.
	 */
	public static int markerTimer = 0;
	/**
	 * -1 hides the marker; 0 to 3 select the right, left, top or bottom edge.
	 */
	private static byte markerSide;

	/**
	 * While set, paint draws the player beneath the map, draws the other actors above it in slot
	 * order without depth sorting, and leaves out the shadow image.
	 */
	public static boolean inCutscene;
	/**
	 * Number of the loaded level; it selects the stage machinery in update, paint and loadLevel.
	 */
	public static int stageId;

	/**
	 * Read only for the one-pixel shake of the rising helicopter in paint.
	 */
	private static Random random;
	/**
	 * Index of the last occupied actor slot, so 0 means only the player is present; spawnActor
	 * raises it before filling a slot and removeActor lowers it after packing.
	 */
	public static byte actorCount;

	private Image hudImage;
	
	/**
	 * Millisecond timers shared by all stages and zeroed by loadLevel. The door, crusher, platform
	 * and stage 7 wall cycles use stateTimer, the helicopter and stage 6 and 7 schedules also use
	 * sceneTimer, and the splash screen reuses stateTimer.
	 */
	private int stateTimer;
	private int sceneTimer;	

	private Image helicopterDoorImage;
	/**
	 * Stage 3 door cycle length in milliseconds; the door counts as open for the last 2500 of
	 * them.
	 */
	private int doorInterval = 10000;
	public static boolean doorOpen;

	private Image crusherImage;
	/**
	 * Stage 4 crusher cycle; it is closed for the second half, from 900 to 1800 ms.
	 */
	private int crusherInterval = 1800;
	public static boolean crusherClosed;

	private Image heliImage1;

	/**
	 * 8.8 fixed-point x of the flying helicopter, starting at heliResetX (510 px) and moving left
	 * to heliLimitX (289 px).
	 */
	private int heliX;
	public static boolean heliFlying;

	private static int heliResetX = 130560;
	private static int heliLimitX = 73984;

	/**
	 * Stage 2 shots: while firing, one shot leaves every 100 ms; after three the burst stops and
	 * heliShotSpeed switches between 64 and 127.
	 */
	private static boolean heliFiring;
	private byte heliShotCount;
	private byte heliShotSpeed;

	private Image heliImage2;

	/**
	 * 8.8 fixed-point y of the helicopter on the pad, drawn at heliPadX.
	 */
	public static int heliY;

	/**
	 * In whole pixels these are 8 for the start height, -70 for the height where the rise ends
	 * (above the map top) and 761 for the pad x.
	 */
	private static int heliStartY = 2048;
	public static int heliMinY = -17920;
	public static int heliPadX = 194816;

	/**
	 * While set in stage 2 wave 4, the helicopter rises and paint shakes it by up to one logical
	 * pixel each way; update clears it when heliY reaches heliMinY.
	 */
	public static boolean heliShaking;	

	/**
	 * Current platform slots of stage 6: A cycles 13 to 17 and B cycles 3 to 5, both advancing
	 * together every platformCycleTime ms.
	 */
	public static int platformFrameA;
	public static int platformFrameB;

	public static byte platformFirstSlot = 13;
	public static byte platformLastSlot = 17;
	public static byte platformSmallFirst = 3;
	public static byte platformSmallLast = 5;

	/**
	 * Logical positions of platform slots 13 to 17, read at slot - 13; the small arrays hold slots
	 * 3 to 5, read at slot - 3.
	 */
	private int[] platformXs = {120, 88, 56, 8, 64};
	private int[] platformYs = {104, 88, 88, 72, 56};
	private int[] platformSmallXs = {536, 568, 536};
	private int[] platformSmallYs = {104, 88, 64};

	/**
	 * Milliseconds each stage 6 platform set stays; platforms blink during the last 1500 and the
	 * next set appears during the last 200.
	 */
	private static short platformCycleTime = 3500;

	private Image smallPlatformImage;
	private Image bigPlatformImage;
	private Image smallPlatformFadeImage;
	private Image bigPlatformFadeImage;

	/**
	 * Stage 6 item spawns used in turn, one every 1500 ms while no item is out. The values in
	 * spawnSpeeds are passed to spawnItem as groundY.
	 */
	private int[] spawnXs = {155648, 163584, 147712, 147712};
	private int[] spawnYs = {1792, 1792, 5632, 5632};
	private int[] spawnSpeeds = {26624, 30720, 46848, 46848};
	private int spawnIndex;

	/**
	 * Stage 7 drops use these five x positions in turn, all at dropY, with a y velocity of -84480
	 * and a groundY one below dropY.
	 */
	private int[] dropXs = {154368, 170752, 187136, 178944, 162560};
	private int dropY = 48640;
	private int dropIndex;
	
	/**
	 * Steps grown so far, 0 to 24, by the stage 7 walls in waves 1 and 3. Each step shifts two
	 * line points by 8 and widens the black bar paint draws by 8 logical pixels, up to 192.
	 */
	private byte coinsA;
	private byte coinsB;

	/**
	 * Set while loadLevel or loadGame rebuilds a level, so the game branches of update, paint and
	 * key handling leave the half-built level alone.
	 */
	private boolean loadingLevel;

	/**
	 * Music starts off until the music prompt or options turn it on. sfxOn and vibrateOn are only
	 * set, toggled and stored in this class.
	 */
	private static boolean musicOn = false;
	private static boolean sfxOn = false;
	private static boolean vibrateOn = false;

	/**
	 * Stage props with matching logical positions per index. Stages that set none keep the null
	 * left by releaseLevel, and update, paint, saveGame and loadGame check for it.
	 */
	public static AnimatedSprite[] animations;
	public static int[] animX;
	public static int[] animY;

	/**
	 * Menu screen shown while no level or message is up: 0 waits for key -5, 1 main menu, 2 level
	 * list, 3 options, 4 game over, 5 progress-lost confirm, 6 reset confirm, 7 controls, 8 music
	 * prompt, 9 help, 10 credits, 11 volume, 12 skill, 13 exit confirm, 14 loading, 15 language,
	 * 16 splash.
	 */
	private int screenState;
	/**
	 * Set when a pendingMenu of 100 or more is applied; on the next update the level is dropped,
	 * the title tune or, for 104, the game-over tune starts, and menu images load.
	 */
	private boolean returnToTitle;

	/**
	 * Train speed in 8.8 units per 1024 ms, so 8192 moves about 31 px a second; update flips its
	 * sign at each end of the track.
	 */
	private static int trainSpeed = 8192;
	private static int trainBaseX = 1055;
	private Image trainImage;
	public static boolean trainRunning;
	/**
	 * 8.8 fixed-point shift of the train from trainBaseX, kept between -7680 (-30 px) and 29440
	 * (115 px). The constructor starts it at the right end.
	 */
	private int trainOffset;
	/**
	 * Which of animations 4 to 6 is the active hazard. update moves it down one, wrapping from
	 * below 4 to 6, each time that animation reaches state 2, giving the order 4, 6, 5, 4.
	 */
	private byte trackIndex;

	/**
	 * gamePaused is only cleared, saved and restored in this class.
	 */
	private static boolean gamePaused;
	/**
	 * Set by requestTransition. While it is set, keyPressed ignores keys; update applies the
	 * queued continue-load, message advance, pendingLevel or pendingMenu in that priority and then
	 * clears it.
	 */
	private static boolean transitionPending;
	private static int transitionTimer;

	/**
	 * -1 when no level change is queued, otherwise the level number to introduce or load.
	 */
	public static byte pendingLevel;
	/**
	 * -1 when nothing is queued, otherwise the screenState to switch to; 100 plus a state saves
	 * the game and leaves the level first.
	 */
	public static byte pendingMenu;
	/**
	 * Set by a key on a message screen, so the next transition steps the story and loads
	 * pendingLevel only after the last message.
	 */
	private static boolean advancingLevel;

	private boolean checkpointSaved;

	/**
	 * 6 by 6 glyph sheets with 32 glyphs per row. currentFont is the sheet drawText uses, and
	 * callers swap it for highlighted or disabled rows and set it back.
	 */
	private static Image fontImage;
	private static Image fontDisabledImage;
	private static Image fontSelectedImage;
	private static Image currentFont;

	/**
	 * Story message on screen, or null. While set, update and paint show it instead of the level
	 * or menus, and only keys -6 and -5 advance it.
	 */
	public static MessageView screen;
	public static Image overlayImage;
	public static Image shadowImage;

	public static boolean riverJump;
	/**
	 * True once a save exists. It enables the continue row, is stored with the scores, and is
	 * cleared when a new game starts or the story ends.
	 */
	public static boolean gameSaved;
	/**
	 * Set by the loading screen when it queues the continue transition, so the request is made
	 * once and update knows to call loadGame.
	 */
	private boolean introStarted;

	private int highScore;

	/**
	 * Working copy of keyCodes edited on the controls screen. keysValid drops when a slot holds
	 * the -100 marker, and rebindingKey is set while the next key press is awaited.
	 */
	private byte[] controlKeysTemp;
	private boolean rebindingKey;
	private boolean keysValid;

	/**
	 * Vertical scroll of the credits in pixels, starting at -relativeY(400) so the text enters
	 * from below.
	 */
	private int creditsScroll;
	private Image logoImage;
	private Image volumeImage;

	/**
	 * While set, update skips stepping the actors.
	 */
	public static boolean hideActors;
	/**
	 * Help scroll in pixels, moved in steps of relativeY(62), 9 at a height of 160.
	 */
	private int helpScroll;

	/**
	 * Menu screens redraw only when requested. paint sets redrawDone as it draws and then clears
	 * the request; keyPressed and loadMenuImages set the request again.
	 */
	private boolean redrawRequested;
	private boolean redrawDone;

	/**
	 * selectedSkill is the chosen skill row; maxSkillIndex is the highest row the skill menu
	 * allows and is stored with the scores.
	 */
	public static byte selectedSkill;
	public static byte maxSkillIndex;

	/**
	 * Values the HUD last showed; setting them to -1 forces a HUD redraw after a level change.
	 */
	private int lastDrawnScore;
	private int lastDrawnHealth;
	private int lastDrawnLives;

	/**
	 * Set by loadScores when no settings record exists. It sends the splash to the language screen
	 * and blocks the back key there.
	 */
	private boolean firstRun;
	public static byte languageIndex;

	/**
	 * Splash image and phase. update drops the image after 2000 ms and paint loads it again, so
	 * the splash stays up for about 4000 ms in all.
	 */
	private Image qgImage = null;
	private byte qgPhase;

	/**
	 * Key code per action slot 0 to 8, stored as bytes, so a code outside -128 to 127 cannot match
	 * after binding.
	 */
	private static byte[] keyCodes = new byte[9];
	/**
	 * State per slot read by update: 0 released, 1 pressed (the state keyPressed sets), 2 counted
	 * as held for the whole step and 3 counted from step start to the release time.
	 */
	public static int[] keyPressed = new int[9];
	/**
	 * Milliseconds each slot was held within the current update sub-step, clamped to 0 to step.
	 */
	public static int[] keyDuration = new int[9];
	private static long[] keyPressTime = new long[9];
	private static long[] keyReleaseTime = new long[9];

	private static boolean initialized;

	/**
	 * One sprite set and image shared by all enemies. sheetKey is the kind it was loaded for and
	 * -1 after releaseLevel, which forces the next spawn to load.
	 */
	public static Image enemyImage;
	private static SpriteSet enemySprites;
	private static int sheetKey;

	private boolean clearingScreen;

	/**
	 * Character codes of the accented glyphs in font row 3. A character's position in this table,
	 * minus 32 when it is 32 or more, gives its column, so both halves of the table draw from the
	 * same 32 glyphs.
	 */
	private static short[] charMapping = {192, 194, 199, 201, 200, 203, 202, 206, 207, 212, 219, 217, 220, 376, 196, 214, 209, 193, 268, 270, 282, 205, 327, 211, 344, 352, 356, 218, 366, 221,
												210, 204, 224, 226, 231, 233, 232, 235, 234, 238, 239, 244, 251, 249, 252, 376, 228, 246, 241, 225, 268, 270, 282, 237, 327, 243, 344, 352, 356, 250,
												366, 253, 242, 236 };

	/**
	 * Written by drawScrollingText: false when the last line was cut off, which lets the help
	 * screen scroll further down.
	 */
	private static boolean textFits;

	/**
	 * -1 until a volume is recorded. playMusic and setPaused store the player volume here before
	 * stopping, and the next tune is set back to it.
	 */
	private static int savedVolume = -1; 

	/**
	 * Tune and slot of the last playMusic call. A slot of -1 marks a tune that update and
	 * setPaused start again whenever nothing is playing.
	 */
	private static int pendingMusicSlot = -1; 
	private static String pendingMusic = null;

	/**
	 * Absolute byte offsets of the entries in each pack, filled once per pack on first use.
	 */
	private static int[][] resourceOffsets = new int[2][];

	private static String[] resourceFiles = {"/levels.bfs", "/others.bfs"};

	public Game(String name, StateCanvas canvas) {
		super(name, canvas);
		// The new AnimatedSprite is discarded at once, so only what its constructor does has any
		// effect.
		new AnimatedSprite((byte) 5, AnimatedSprite.anchorCenter);
		// 29440 is the right end of the train track, 115 px in whole pixels.
		trainOffset = 29440;
		qgImage = null;
	}

	/**
	 * Loads one of two glyph sheets: the blue one for one argument value and the gray one for any
	 * other. On IOException it returns null, and drawText then fails on each glyph and prints the
	 * error.
	 */
	private static Image loadFont(int color) { 
		Image font = null; 
		try { 
			if (color == 5472725) { 
				font = Image.createImage("/font_blue.png");
			} else { 
				font = Image.createImage("/font_gray.png"); 
			} 
		} catch (IOException e) { 
			e.printStackTrace(); 
		} 
		return font; 
	}

	/**
	 * Resets session flags, builds marker images and fonts, sets default key bindings, then lets
	 * loadScores override bindings, language and settings. It returns true even when something
	 * fails, since every exception is swallowed.
	 */
	public final boolean enter() {
		try {
			initialized = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			selectedSkill = 0;
			// Credits start 64 px below their top line at height 160 and scroll up from there.
			creditsScroll = -relativeY(400);
			redrawRequested = true;
			redrawDone = false;
			hideActors = false;
			gameSaved = false;
			sfxOn = true;
			vibrateOn = true;
			introStarted = false;
			advancingLevel = false;
			pendingLevel = -1;
			pendingMenu = -1;
			checkpointSaved = false;
			returnToTitle = false;
			// Every launch opens on the splash screen.
			screenState = 16;
			random = new Random();
			// Transforms 2, 6 and 5 are the MIDP mirror and 270 and 90 degree rotations, giving
			// the left, top and bottom versions of the marker drawn at the right edge.
			pawImages[0] = Image.createImage("/lapka.png");
			pawImages[1] = Image.createImage(pawImages[0], 0, 0, pawImages[0].getWidth(), pawImages[0].getHeight(), 2);
			pawImages[2] = Image.createImage(pawImages[0], 0, 0, pawImages[0].getWidth(), pawImages[0].getHeight(), 6);
			pawImages[3] = Image.createImage(pawImages[0], 0, 0, pawImages[0].getWidth(), pawImages[0].getHeight(), 5);
			markerSide = -1;
			loadingLevel = false;
			fontImage = Image.createImage("/font.png");
			// Only the normal and highlighted fonts load here; the disabled font comes with
			// loadMenuImages.
			fontSelectedImage = loadFont(5472725);
			currentFont = fontImage;
			// default bindings: right, left, up, down, attack right, attack left, jump, jump forward, fire
			keyCodes[0] = -4;
			keyCodes[1] = -3;
			keyCodes[2] = -1;
			keyCodes[3] = -2;
			keyCodes[8] = -5;
			keyCodes[4] = Canvas.KEY_NUM0;
			keyCodes[5] = Canvas.KEY_STAR;
			keyCodes[6] = Canvas.KEY_NUM7;
			keyCodes[7] = Canvas.KEY_NUM8;
			firstRun = false;
			languageIndex = 0;
			// Settings come after the defaults so stored bindings, language and flags replace
			// them; with no record, loadScores sets firstRun instead.
			loadScores();
			// Keeps a corrupt stored language inside the five translations every text array has.
			if ((languageIndex > 4) || (languageIndex < 0)) {
				languageIndex = 0;
			}
			// The continue row is skipped when there is no save. On a first run the cursor is 0,
			// because the language screen reads it as the language and should start on the first
			// one.
			if (!gameSaved) {
				menuCursor = 1;
			}
			if (firstRun) {
				menuCursor = 0;
			}
		} catch (Exception ex) {				
		}
		return true;
	}

	/**
	 * Moves the camera towards the player with a dead zone and keeps it inside the map and the
	 * current wave.
	 */
	public static void updateCamera() {
		// Width of the current wave in logical pixels.
		int span = level.waves[level.waveIndex].right - level.waves[level.waveIndex].left;
		// A wave narrower than the view is centred instead of followed. With left 100 and right
		// 250 the span is 150, below 170, so cameraX becomes 100 + 75 - 85 = 90.
		if (span < toLogicalWidth(128)) {
			cameraX = (level.waves[level.waveIndex].left + (span >> 1)) - (toLogicalWidth(128) >> 1);
			return;
		}
		// Player position relative to the view in logical pixels; positions are 8.8 fixed point,
		// so >> 8 drops the fraction.
		int offsetX = (player.posX >> 8) - cameraX;
		int offsetY = (player.posY >> 8) - cameraY;
		// Left of the dead zone the target puts the player on the left margin, and the camera
		// moves at most 7 toward it: cameraX 300 with target 290 gives 293. It stays put while the
		// player is in another wave of TYPE_0.
		if (offsetX < cameraMarginLeft) {
			int target = (player.posX >> 8) - cameraMarginLeft;
			int distance = cameraX - target;
			if ((level.waveIndex == player.zone) || (level.waves[player.zone].type != MapHeader.TYPE_0)) {
				if (distance > cameraStep) {
					cameraX -= cameraStep;
				} else {
					cameraX = target;
				}
			}
		} else if (offsetX > cameraMarginRight) {
			int target = (player.posX >> 8) - cameraMarginRight;
			int distance = cameraX - target;
			if ((level.waveIndex == player.zone) || (level.waves[player.zone].type != MapHeader.TYPE_1)) {
				if (distance < -cameraStep) {
					cameraX += cameraStep;
				} else {
					cameraX = target;
				}
			}
		}
		// Vertical follow uses lastZone and the wave types TYPE_3 above and TYPE_2 below, in the
		// same way as the horizontal case.
		if (offsetY < cameraMarginTop) {
			int target = (player.posY >> 8) - cameraMarginTop;
			int distance = cameraY - target;
			if ((level.waveIndex == player.lastZone) || (level.waves[player.lastZone].type != MapHeader.TYPE_3)) {
				if (distance > cameraStep) {
					cameraY -= cameraStep;
				} else {
					cameraY = target;
				}
			}
		} else if (offsetY > cameraMarginBottom) {
			int target = (player.posY >> 8) - cameraMarginBottom;
			int distance = cameraY - target;
			if ((level.waveIndex == player.lastZone) || (level.waves[player.lastZone].type != MapHeader.TYPE_2)) {
				if (distance < -cameraStep) {
					cameraY += cameraStep;
				} else {
					cameraY = target;
				}
			}
		}
		// Clamps to the map: the layer size minus one screen, converted to logical pixels, is the
		// largest start the view may have.
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraX > toLogicalWidth(tileMap.layerWidth - 128)) {
			cameraX = toLogicalWidth(tileMap.layerWidth - 128);
		}

		if (cameraY < 0) {
			cameraY = 0;
		}
		if (cameraY > toLogicalWidth(tileMap.layerHeight - 132)) {
			cameraY = toLogicalWidth(tileMap.layerHeight - 132);
		}
		// Inside the current wave the camera stops at the wave edges unless the player is already
		// past them. With the player in another wave, he is handed to the current wave once the
		// view reaches it: for TYPE_0, TYPE_2 and TYPE_3 when the view's left edge lies in the
		// wave, for TYPE_1 when its right edge does.
		int playerX = player.posX >> 8;
		if ((level.waveIndex == player.zone)) {
			if ((cameraX > level.waves[level.waveIndex].right - toLogicalWidth(128)) && (playerX < level.waves[level.waveIndex].right)) {
				cameraX = (level.waves[level.waveIndex].right - toLogicalWidth(128));
			}
			if ((cameraX < level.waves[level.waveIndex].left) && (playerX > level.waves[level.waveIndex].left)) {
				cameraX = level.waves[level.waveIndex].left;
			}
		} else {
			if ((cameraX >= level.waves[level.waveIndex].left) && (cameraX <= level.waves[level.waveIndex].right) && (
					(level.waves[player.zone].type == MapHeader.TYPE_2) || (level.waves[player.zone].type == MapHeader.TYPE_3))) {
				player.zone = level.waveIndex;
			}
			if ((cameraX >= level.waves[level.waveIndex].left) && (cameraX <= level.waves[level.waveIndex].right) && (
					level.waves[player.zone].type == MapHeader.TYPE_0)) {
				player.zone = level.waveIndex;
			}
			if ((cameraX + toLogicalWidth(128) >= level.waves[level.waveIndex].left) && (cameraX + toLogicalWidth(128) <= level.waves[level.waveIndex].right) && (
					level.waves[player.zone].type == MapHeader.TYPE_1)) {
				player.zone = level.waveIndex;
			}
		}
		// The same for height with lastZone. The hand-over allows one pixel of slack at each end,
		// so a view that overlaps the wave by a pixel still counts as inside it.
		if ((level.waveIndex == player.lastZone)) {
			if (cameraY < level.waves[level.waveIndex].top) {
				cameraY = level.waves[level.waveIndex].top;
			}
			if (cameraY > (level.waves[level.waveIndex].bottom - toLogicalWidth(132))) {
				cameraY = (level.waves[level.waveIndex].bottom - toLogicalWidth(132));
				return;
			}
		} else {
			if (((cameraY + 1) >= level.waves[level.waveIndex].top) && ((cameraY + toLogicalWidth(132) - 1) <= level.waves[level.waveIndex].bottom)) {
				player.lastZone = level.waveIndex;
			}
		}
	}

	/**
	 * Advances one frame. In play it steps the actors, clamps the player, updates items and the
	 * machinery of the current stage, then the camera and map; with menus up it runs the splash
	 * timer. In both cases it then applies a queued transition once no message is still redrawing.
	 */
	public final void update(int delta) {
		// Caps the frame time at 85 ms so one long pause cannot push actors or timers far in a
		// single update.
		if (delta > 85) {
			delta = 85;
		}
		try {
			if ((level != null) && (screen == null) && (!loadingLevel)) {
				// A tune started with slot -1 is started again whenever it has stopped, which
				// keeps level music going.
				if ((musicOn) && (pendingMusicSlot == -1) && (pendingMusic != null) && (MusicPlayer.getPlayingId() == null)) {
					playMusic(pendingMusic, -1);
				}
				// Set when leaving the level through a pendingMenu of 100 or more; pendingMenu
				// still holds that value, so 104 picks the game-over tune.
				if (returnToTitle) {
					if (pendingMenu != 104) {
						playMusic("/sfx/title.mid", 1);
					} else {
						playMusic("/sfx/gameover.mid", 1);
					}
					// Dropping the level makes the next frames take the menu branches;
					// loadMenuImages also releases the level's images.
					level = null;
					loadMenuImages();
					returnToTitle = false;
					pendingMenu = -1;
				} else {
					// Each sub-step covers the window [stepStart, stepEnd] of the canvas clock. 85 ms
					// splits into 32, 26 and 27, and 50 ms into 25 and 25, so no step exceeds 32 ms.
					long stepStart = StateCanvas.frameStart;
					int step;
					// The actor steps use the canvas clock window rather than delta, clamped to
					// the same 85 ms.
					int remaining = (int)(StateCanvas.now - stepStart);
					if (remaining > 85) {
						remaining = 85;
					}
					// advance the actors in steps of at most 32 ms
					for (; remaining > 0; remaining -= step) {
						if (remaining >= 64) {
							step = 32;
						} else if (remaining <= 32) {
							step = remaining;
						} else {
							step = remaining >> 1;
						}
						long stepEnd = stepStart + step;
						// how long each key was held within this step
						for (int k = 0; k < 9; k++) {
							switch (keyPressed[k]) {
								case 0:
									keyDuration[k] = 0;
									break;
								// A key pressed inside the step counts from its press time to the
								// step end: pressed 10 ms before stepEnd it counts 10.
								case 1:
									keyDuration[k] = (int)(stepEnd - keyPressTime[k]);
									break;
								case 2:
									keyDuration[k] = step;
									break; 
								// A released key counts from the step start to its release time;
								// releases before the step give a negative value that is clamped
								// to 0 below.
								case 3:
									keyDuration[k] = (int)(keyReleaseTime[k] - stepStart);
									break;
								default:
									break;
							}
							// Each duration is clamped to 0..step. A press made before the window
							// counts as the whole step; one made after it counts as nothing.
							if (keyDuration[k] > step) {
								keyDuration[k] = step;
							}
							if (keyDuration[k] < 0) {
								keyDuration[k] = 0;
							}
						}
						if (!hideActors) {
							for (byte actorIndex = 0; actorIndex < 5; actorIndex++) {
								if (actors[actorIndex] != null) {
									actors[actorIndex].update(step);
								}
							}
						}
						// Each sub-step starts where the last ended, so key durations are measured
						// against consecutive windows.
						stepStart += step;
					}
					// Unless the player is in state 4 he is kept 15 px inside the wave edges, or
					// inside the view when in another wave; with a right edge of 800, an x past
					// 785 is set back to 784.
					if (player.state != 4) {
						int playerX = player.posX >> 8;
						int playerY = player.posY >> 8;
						if ((level.waveIndex == player.zone)) {
							if (playerX > level.waves[level.waveIndex].right - 15) {
								player.posX = ((level.waves[level.waveIndex].right - 15 - 1) << 8);
							}
							if (playerX < level.waves[level.waveIndex].left + 15) {
								player.posX = ((level.waves[level.waveIndex].left + 15 + 1) << 8);
							}
						} else {
							if (playerX < cameraX + 15) {
								player.posX = ((cameraX + 15) << 8);
							}
							if (playerX > (cameraX + toLogicalWidth(128) - 15)) {
								player.posX = ((cameraX + toLogicalWidth(128) - 15) << 8);
							}
						}
						if ((level.waveIndex == player.lastZone)) {
							if (playerY > level.waves[level.waveIndex].bottom) {
								player.posY = ((level.waves[level.waveIndex].bottom - 1) << 8);
							}
							// The top clamp keeps 35 px between the player's y and the top of the
							// wave or view, and is skipped while he is airborne.
							if (playerY - 35 < level.waves[level.waveIndex].top) {
								if (!player.isAirborne()) {
									player.posY = ((level.waves[level.waveIndex].top + 35 + 1) << 8);
								}
							}
						} else {
							if (playerY - 35 < cameraY) {
								if (!player.isAirborne()) {
									player.posY = ((cameraY + 35 + 1) << 8);
								}
							}
							if (playerY > cameraY + toLogicalWidth(132)) {
								player.posY = ((cameraY + toLogicalWidth(132)) << 8);
							}
						}
					} else if ((level.waveIndex != player.lastZone) && (player.posY >> 8 > cameraY + toLogicalWidth(132))) {
						player.nextSegment = -1;
					}
					// Props advance by the whole frame time, not in the actor sub-steps.
					if (animations != null) {
						for (int i1 = 0; i1 < animations.length; i1++) {
							animations[i1].tick(delta);
						}
					}
					try {
						// An item stays when its update returns true, unless it is of type 0, 3 or
						// 4 and has left the view; any other item is removed.
						for (int index = 0; index < itemCount; index++) {
							if (items[index].update(delta)) {
								int itemX = items[index].posX >> 8;
								int itemY = items[index].posY >> 8;
								if (((items[index].type != 0) && (items[index].type != 3) && (items[index].type != 4)) || 
										((itemX >= cameraX) && (itemX <= cameraX + toLogicalWidth(128)) && 
										(itemY >= cameraY) && (itemY <= cameraY + toLogicalWidth(132)))) {
									continue;
								}
							}
							// removeItem moves the last item into this slot, so the index steps
							// back to update the moved item in this same pass.
							removeItem(index);
							index--;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// While heliFiring is set, one shot is spawned every 100 ms. After three,
					// firing stops and the shot speed toggles between 64 and 127; it is
					// re-armed every 1000 ms.
					if ((stageId == 2) && (player.lastZone == 3) && (heliFlying)) {
						stateTimer += delta;
						sceneTimer += delta;
						if ((stateTimer > 100) && (heliFiring)) {
							spawnItem(heliX, 11520, -41984, heliShotSpeed << 8, 0, 0);
							stateTimer = 0;
							heliShotCount += 1;
						}
						if (heliShotCount == 3) {
							heliFiring = false;
							if (heliShotSpeed == 64) {
								heliShotSpeed = 127;
							} else {
								heliShotSpeed = 64;
							}
							heliShotCount = 0;
						}
						if (sceneTimer > 1000) {
							heliFiring = true;
							sceneTimer = 0;
						}
						// heliX falls by delta * 4 per update, 200 at 50 ms, so the trip from 510
						// px to 289 px takes about 283 updates.
						heliX -= (delta << 2);
						if (heliX <= heliLimitX) {
							heliX = heliLimitX;
							heliFlying = false;
						}
					}
					// In wave 4 the helicopter keeps drifting left. While shaking it rises by
					// delta * 4 until -70 px; once it is up and no tune plays, the next level is
					// queued, and pendingLevel guards against queuing twice.
					if ((stageId == 2) && (level.waveIndex == 4)) {
						heliX -= (delta << 2);
						if (heliShaking) {
							if ((heliY -= (delta << 2)) <= heliMinY) {
								heliShaking = false;
								heliY = heliMinY;
							}
						} else if ((heliY == heliMinY) && (pendingLevel == -1) && (MusicPlayer.getPlayingId() == null)) {
							pendingLevel = (byte) (stageId + 1);
							requestTransition();
						}
					}
					// Stage 3 door: open from 7500 ms to the end of each 10000 ms cycle.
					if (stageId == 3) {
						stateTimer += delta;
						if (stateTimer >= doorInterval - 2500) {
							doorOpen = true;
						} else {
							doorOpen = false;
						}
						if (stateTimer >= doorInterval) {
							stateTimer = 0;
						}
					}
					// Stage 4 crusher: open for the first 900 ms of the cycle and closed for the
					// next 900.
					if (stageId == 4) {
						stateTimer += delta;
						if (stateTimer >= crusherInterval / 2) {
							crusherClosed = true;
						} else {
							crusherClosed = false;
						}
						if (stateTimer >= crusherInterval) {
							stateTimer = 0;
						}
						// Once the player passes x 420 with riverJump set, animation 0 goes to
						// state 3, the flag clears and the bottom marker shows.
						if ((riverJump) && (player.posX >> 8 > 420)) {
							animations[0].setState((byte) 3);
							riverJump = false;
							showMarker((byte) 3);
						}
					}
					// Stage 5 train, active only in wave 5 while trainRunning is set.
					if ((stageId == 5) && (level.waveIndex == 5) && (trainRunning)) {
						// When the active track animation reaches state 2, the previous one starts
						// with state 5, wrapping from 4 to 6.
						if (animations[trackIndex].state == 2) {
							trackIndex -= 1;
							if (trackIndex < 4) {
								trackIndex = 6;
							}
							animations[trackIndex].setState((byte) 5);
						}
						// Train step in 8.8 units: 8192 * 50 >> 10 = 400, of which only whole
						// pixels are applied, 400 >> 8 = 1 px at 50 ms and 2 px at 85 ms.
						int k = trainSpeed * delta >> 10;
						int next = trainOffset + k;
						// the train runs back and forth between the two ends of its track
						if (next > 29440) {
							// At an end the step is cut so the train lands exactly on the limit
							// before turning.
							k = 29440 - trainOffset;
							trainSpeed = -trainSpeed;
						}
						if (next < -7680) {
							k = -7680 - trainOffset;
							trainSpeed = -trainSpeed;
							// The train stops at the left end only when the player is on segment
							// 22.
							if (player.segment == 22) {
								trainRunning = false;
							}
						}
						// Only the whole-pixel part is added, so the fraction of each step is
						// dropped and everything tied to the train moves by the same amount.
						trainOffset += (k >> 8 << 8);
						// Collision lines of segments 18 to 22, three prop positions and points 2
						// to 5 of segment 16's left line all shift with the train, and must stay
						// in step with trainOffset because loadLevel places them from it.
						for (int i3 = 18; i3 <= 22; i3++) {
							for (int i4 = 0; i4 < level.leftLines[i3].count; i4++) {
								level.leftLines[i3].xs[i4] += k >> 8;
							}
							for (int i5 = 0; i5 < level.rightLines[i3].count; i5++) {
								level.rightLines[i3].xs[i5] += k >> 8;
							}
						}
						animX[4] += k >> 8;
						animX[5] += k >> 8;
						animX[6] += k >> 8;
						for (int i4 = 2; i4 <= 5; i4++) {
							level.leftLines[16].xs[i4] += k >> 8;
						}
						// A player on segments 18 to 22 who is not airborne is carried along; on
						// 18 and 19 the move is applied twice.
						if ((player.segment >= 18) && (player.segment <= 22) && 
								(!player.isAirborne())) {
							player.posX += (k >> 8 << 8);
							if ((player.segment == 18) || (player.segment == 19)) {
								player.posX += (k >> 8 << 8);
							}
						}
					}
					// Stage 6: every 3500 ms both platform sets advance to the next slot, each
					// wrapping to its first slot.
					if (stageId == 6) {
						stateTimer += delta;
						if (stateTimer > platformCycleTime) {
							stateTimer = 0;
							platformFrameA += 1;
							if (platformFrameA > platformLastSlot) {
								platformFrameA = platformFirstSlot;
							}
							platformFrameB += 1;
							if (platformFrameB > platformSmallLast) {
								platformFrameB = platformSmallFirst;
							}
						}
						sceneTimer += delta;
						// A new stage 6 item appears only after the last one is gone and 1500 ms
						// have passed.
						if ((itemCount == 0) && (sceneTimer > 1500)) {
							sceneTimer = 0;
							spawnItem(spawnXs[spawnIndex], spawnYs[spawnIndex], 0, 0, spawnSpeeds[spawnIndex], 9);
							spawnIndex += 1;
							if (spawnIndex >= spawnXs.length) {
								spawnIndex = 0;
							}
						}
					}
					// Stage 7 drops a new item at the next x whenever none is out.
					if (stageId == 7) {
						if (itemCount == 0) {
							spawnItem(dropXs[dropIndex], dropY, 0, -84480, dropY + 1, 8);
							dropIndex += 1;
							if (dropIndex >= dropXs.length) {
								dropIndex = 0;
							}
						}
						stateTimer += delta;
						// Every 2000 ms the wall of the current wave grows one 8 px step, up to 24
						// steps.
						if (stateTimer > 2000) {
							stateTimer = 0;
							if ((level.waveIndex == 1) && (coinsA < 24)) {
								coinsA += 1;
								level.leftLines[5].shiftX(0, 8);
								level.leftLines[5].shiftX(1, 8);
							}
							if ((level.waveIndex == 3) && (coinsB < 24)) {
								coinsB += 1;
								level.leftLines[19].shiftX(0, 8);
								level.leftLines[19].shiftX(1, 8);
							}
						}
						// Stage 7 props follow a 6000 ms schedule; at 2000 ms, for example,
						// animations 3, 1 and 4 are in state 0 while 0 and 2 are in state 2.
						sceneTimer += delta;
						if ((sceneTimer >= 1000) && (sceneTimer <= 5000)) {
							animations[0].setState((byte) 2);
							animations[3].setState((byte) 0);
						} else {
							animations[0].setState((byte) 0);
							animations[3].setState((byte) 2);
						}
						if ((sceneTimer > 1000) && (sceneTimer < 3000)) {
							animations[1].setState((byte) 0);
						} else {
							animations[1].setState((byte) 2);
						}
						if ((sceneTimer > 3000) && (sceneTimer < 5500)) {
							animations[2].setState((byte) 0);
						} else {
							animations[2].setState((byte) 2);
						}
						if ((sceneTimer > 0) && (sceneTimer < 4000)) {
							animations[4].setState((byte) 0);
						} else {
							animations[4].setState((byte) 2);
						}
						if (sceneTimer > 6000) {
							sceneTimer = 0;
						}
					}
					// On these segments, while the player is in another wave, the camera drifts
					// one pixel per update, down in stage 8 and up in stage 1.
					if ((stageId == 8) && (player.segment == 4) && (level.waveIndex != player.lastZone)) {
						cameraY += 1;
					}
					if ((stageId == 1) && (player.segment == 7) && (level.waveIndex != player.lastZone)) {
						cameraY -= 1;
					}
					// The camera moves after the actors so it follows this frame's positions, and
					// the map scrolls last from the final camera.
					updateCamera();
					level.update();
					if (markerTimer < 0) {
						markerTimer = 0;
						markerSide = -1;
					} else {
						markerTimer -= delta;
					}
					// The camera is in logical pixels and the layer in device pixels: cameraX 400
					// scrolls the layer to 300.
					tileMap.scrollTo(toDeviceX(cameraX), toDeviceX(cameraY));
				}
			} else if ((screen == null) || (loadingLevel)) {
				// With menus up there is no player, so a new game starts with 3 lives and score 0.
				if (player != null) {
					player = null;
				}
				// Splash: after 2000 ms the image is dropped and, after another 2000, a first run
				// goes to the language screen and others to the music prompt.
				if (screenState == 16) {
					if (stateTimer > 2000) {
						redrawRequested = true;
						if (qgPhase == 0) {
							qgPhase++;
							qgImage = null;
						} else {
							if (firstRun) {
								screenState = 15;
							} else {
								screenState = 8;
							}
						}
						stateTimer = 0;
					}
					stateTimer += delta;
				}
			}
			// Waits while the message screen's redraw flag is set, so the key that queued the
			// transition is shown before it applies.
			if ((transitionPending) && ((screen == null) || (!screen.redraw))) {
				// Forces a full HUD redraw on the next game frame.
				lastDrawnHealth = -1;
				lastDrawnLives = -1;
				lastDrawnScore = -1;
				// Continue: any level left over is released before the save is read back.
				if (introStarted) {
					releaseLevel();
					loadGame();
					introStarted = false;
				} else {
					if (advancingLevel) {
						// Steps to the next message while fewer than currentDifficulty have been
						// shown: level id 2 with count 2 shows 2, then 2 - 2 + 1 = 1 < 2 shows 3,
						// then 3 - 2 + 1 = 2 loads the level. At message 21 the loop returns to
						// the menu.
						if ((screen.messageIndex - currentLevelId + 1 < currentDifficulty) || (screen.messageIndex == 21)) {
							// show the next non-empty message, or return to the menu after the last one
							do {
								if (screen.messageIndex == 21) {
									level = null;
									screen = null;
									screenState = 1;
									menuCursor = 1;
									pendingMenu = -1;
									advancingLevel = false;
									gameSaved = false;
									playMusic("/sfx/title.mid", 1);
									loadMenuImages();
									break;
								}
								screen = new MessageView((byte) (screen.messageIndex + 1));
							} while (texts[languageIndex][screen.messageIndex][0].charAt(0) == ' ');
						} else {
							// Story done: lives and score come from the player kept across the
							// messages, and health restarts at 80.
							screen = null;
							if (pendingLevel != -1) {
								byte lives = 3;
								int score = 0;
								if (player != null) {
									lives = player.lives;
									score = player.score;
								}
								releaseLevel();
								loadLevel(pendingLevel);
								player.health = 80;
								player.lives = lives;
								player.score = score;
								pendingLevel = -1;
							}
						}
						advancingLevel = false;
					} else {
						// selectLevel shows the story for levels 1 to 8, 10 and 11; any other
						// number loads at once, carrying lives and score and, for 12 only, health.
						if (pendingLevel != -1) {
							releaseLevel();
							if (!selectLevel(pendingLevel)) {
								short health = 80;
								byte lives = 3;
								int score = 0;
								if (player != null) {
									if (pendingLevel == 12) {
										health = player.health;
									}
									lives = player.lives;
									score = player.score;
								}
								releaseLevel();
								loadLevel(pendingLevel);
								player.health = health;
								player.lives = lives;
								player.score = score;
								pendingLevel = -1;
							}
						} else {
							if (pendingMenu != -1) {
								// 101 saves and returns to the main menu; 104 saves and shows game
								// over.
								if (pendingMenu >= 100) {
									saveGame();
									returnToTitle = true;
									screenState = (pendingMenu - 100);
								} else {
									level = null;
									// A negative byte other than -1 is read as its unsigned value:
									// -56 becomes 200.
									if (pendingMenu < -1) {
										pendingMenu += 256;
									}
									screenState = pendingMenu;
									menuCursor = 0;
									// Returning to the main menu moves the cursor off continue
									// when there is no save.
									if ((menuCursor == 0) && (screenState == 1)) {
										if (!gameSaved) {
											menuCursor = 1;
										}
									}
									loadMenuImages();
									pendingMenu = -1;
								}
							}
						}
					}
				}
				transitionPending = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Draws the current mode: the level with props, items, actors, marker and HUD; a message
	 * screen; or a menu, which is drawn only when a redraw was requested. It also applies train
	 * hits and starts the continue transition from the loading screen.
	 */
	public final void paint(Graphics g) {
		try {
			if ((level != null) && (screen == null) && (!loadingLevel)) {
				g.setColor(0);
				// The first frame after loadLevel clears the whole canvas, HUD included, and draws
				// nothing else.
				if (clearingScreen) {
					g.fillRect(0, 0, 128, screenHeight);
				} else {
					g.fillRect(0, 0, 128, 132);
				}
				if (!clearingScreen) {
					// The world view is 128 by 132; the HUD below keeps its pixels between frames
					// and is repainted only when its values change.
					g.setClip(0, 0, 128, 132);
					g.translate(0, 0);
					// In a cutscene the player is drawn before the map, so the map covers him.
					if (inCutscene) {
						actors[0].draw(g);
					}
					tileMap.paint(g);
					// The train image follows trainOffset in whole pixels, converted to device
					// pixels with the camera.
					if ((stageId == 5) && (level.waveIndex == 5)) {
						g.drawImage(trainImage, toDeviceX(trainBaseX + 
								(trainOffset >> 8) - cameraX), 
								toDeviceX(0 - cameraY), 
								0);
					}
					if (animations != null) {
						for (int i = 0; i < animations.length; i++) {
							animations[i].draw(g, animX[i], animY[i], 0);
						}
					}
					if ((stageId == 3) && (doorOpen)) {
						g.drawImage(helicopterDoorImage, toDeviceX(177 - cameraX), toDeviceX(121 - cameraY), 0);
					}
					// The crusher is drawn at the two closed positions or the two open ones, in
					// logical map pixels.
					if (stageId == 4) {
						if (crusherClosed) {
							g.drawImage(crusherImage, toDeviceX(537 - cameraX), toDeviceX(551 - cameraY), 0);
							g.drawImage(crusherImage, toDeviceX(569 - cameraX), toDeviceX(551 - cameraY), 0);
						} else {
							g.drawImage(crusherImage, toDeviceX(649 - cameraX), toDeviceX(551 - cameraY), 0);
							g.drawImage(crusherImage, toDeviceX(745 - cameraX), toDeviceX(551 - cameraY), 0);
						}
					}
					// Train hits are checked here, once per painted frame. When the player is not
					// invulnerable, the active track animation is past frame 8, he stands on one
					// of its segments, is not airborne and is within 40 px right of its x, he is
					// knocked into state 16, loses 4 health and gets attackSpeed 22528.
					if (stageId == 5) {
						if (player.invulnTimer == 0) {
							if ((animations[4].frameIndex > 8) && (trackIndex == 4)) {
								if (((player.segment == 21) || (player.segment == 20)) && 
										(!player.isAirborne()) && (trainRunning)) {
									if ((player.posX > (animX[4] << 8)) && 
											(player.posX < (animX[4] + 40 << 8))) {
										player.setState((byte) 16, -1);
										player.health -= 4;
										player.attackSpeed = 22528;
									}
								}
							}
							if ((animations[5].frameIndex > 8) && (trackIndex == 5)) {
								if (((player.segment == 20) || (player.segment == 19)) && 
										(!player.isAirborne()) && (trainRunning)) {
									if ((player.posX > (animX[5] << 8)) && 
											(player.posX < (animX[5] + 40 << 8))) {
										player.setState((byte) 16, -1);
										player.health -= 4;
										player.attackSpeed = 22528;
									}
								}
							}
							if ((animations[6].frameIndex > 8) && (trackIndex == 6)) {
								if ((player.segment == 19) && 
										(!player.isAirborne()) && (trainRunning)) {
									if ((player.posX > (animX[6] << 8)) && 
											(player.posX < (animX[6] + 40 << 8))) {
										player.setState((byte) 16, -1);
										player.health -= 4;
										player.attackSpeed = 22528;
									}
								}
							}
						}
					}
					// The flying helicopter shows from zone 3 on and the one on the pad in zone 4.
					if ((stageId == 2) && (player.lastZone >= 3)) {
						g.drawImage(heliImage1, toDeviceX((heliX >> 8) - cameraX), toDeviceX(0 - cameraY), 0);
					}
					if ((stageId == 2) && (player.lastZone == 4)) {
						if (heliShaking) {
							// nextInt() % 2 gives -1, 0 or 1, shaking each axis by up to a pixel.
							g.drawImage(heliImage2, toDeviceX((heliPadX >> 8) - cameraX + random.nextInt() % 2), 
									toDeviceX((heliY >> 8) - cameraY + random.nextInt() % 2), 
									0);
						} else {
							g.drawImage(heliImage2, toDeviceX((heliPadX >> 8) - cameraX), toDeviceX((heliY >> 8) - cameraY), 0);
						}
					}
					// During the last 200 ms of each cycle the next set is drawn as well, so it is
					// in place before the slots advance.
					if (stageId == 6) {
						drawPlatform(g, platformFrameA);
						if (stateTimer >= platformCycleTime - 200) {
							int i = platformFrameA + 1;
							if (i > platformLastSlot) {
								i = platformFirstSlot;
							}
							drawPlatform(g, i);
						}
						drawPlatform(g, platformFrameB);
						if (stateTimer >= platformCycleTime - 200) {
							int i = platformFrameB + 1;
							if (i > platformSmallLast) {
								i = platformSmallFirst;
							}
							drawPlatform(g, i);
						}
					}
					// Black bars over the stage 7 walls, 8 logical pixels wider per step.
					if ((stageId == 7) && (level.waveIndex == 1)) {
						g.fillRect(toDeviceX(266 - cameraX), toDeviceX(127 - cameraY), toDeviceX(coinsA << 3), toDeviceX(16));
					}
					if ((stageId == 7) && (level.waveIndex == 3)) {
						g.fillRect(toDeviceX(798 - cameraX), toDeviceX(127 - cameraY), toDeviceX(coinsB << 3), toDeviceX(16));
					}
					for (int i = 0; i < itemCount; i++) {
						items[i].draw(g);
					}
					if (!inCutscene) {
						if (actorCount == 0) {
							actors[0].draw(g);
						} else if (actorCount == 1) {
							// The actor with the larger posY is drawn later and so appears in
							// front.
							if (actors[0].posY < actors[1].posY) {
								actors[0].draw(g);
								actors[1].draw(g);
							} else {
								actors[1].draw(g);
								actors[0].draw(g);
							}
						} else {
							// draw the three actors from back to front
							int[][] order = new int[3][2];
							order[0][0] = actors[0].posY;
							order[1][0] = actors[1].posY;
							order[2][0] = actors[2].posY;
							order[0][1] = 0;
							order[1][1] = 1;
							order[2][1] = 2;
							// Two bubble passes sort three entries by posY: 50, 30, 40 becomes 30,
							// 50, 40 and then 30, 40, 50, so actors 1, 2 and 0 are drawn in that
							// order.
							for (byte pass = 0; pass < 2; pass++) {
								for (byte j = 0; j < 3 - pass - 1; j++) {
									if (order[j][0] > order[j + 1][0]) {
										int y = order[j][0]; int index = order[j][1];
										order[j][0] = order[(j + 1)][0]; order[j][1] = order[(j + 1)][1];
										order[(j + 1)][0] = y; order[(j + 1)][1] = index;
									}
								}
							}
							for (byte i = 0; i < 3; i++) {
								if (actors[order[i][1]] != null) {
									actors[order[i][1]].draw(g);
								}
							}
						}
					} else {
						// In a cutscene the others are drawn in slot order; the player was drawn
						// before the map.
						for (byte i = 1; i < actors.length; i++) {
							if (actors[i] != null) {
								actors[i].draw(g);
							}
						}
					}
					// The shadow follows the player's y at a fixed x of 432, and the overlay is
					// drawn over every actor.
					if (overlayImage != null) {
						if (!inCutscene) {
							g.drawImage(shadowImage, toDeviceX(432 - cameraX), toDeviceX((player.posY >> 8) - cameraY), 0);
						}
						g.drawImage(overlayImage, toDeviceX(432 - cameraX), toDeviceX(249) - toDeviceX(cameraY), 0);
					}
					// The marker shows for the upper half of each 500 ms, about six blinks over
					// the 3000 ms set by showMarker.
					if ((markerSide != -1) && (markerTimer % 500 > 250)) {
						if (markerSide == 0) {
							// Markers keep 3 px from their edge, left and right ones at height 66
							// and top and bottom ones at x 64.
							g.drawImage(pawImages[0], 128 - (pawImages[0].getWidth() + 3), 66, 0);
						} else if (markerSide == 1) {
							g.drawImage(pawImages[1], 3, 66, 0);
						} else if (markerSide == 2) {
							g.drawImage(pawImages[2], 64, 3, 0);
						} else if (markerSide == 3) {
							g.drawImage(pawImages[3], 64, 132 - (pawImages[3].getHeight() + 3), 0);
						}
					}
					g.translate(0, 0);
					g.setColor(0);
					g.fillRect(0, 0, 128, 0);
					// the HUD is redrawn only when score, health or lives change
					if ((player.score != lastDrawnScore) || (player.health != lastDrawnHealth) || (lastDrawnLives != player.lives)) {
						g.setColor(0, 0, 0);
						g.fillRect(0, 0, 128, 0);
						g.fillRect(0, 132, 128, screenHeight - 132);
						g.setClip(0, 132, 128, screenHeight);
						g.drawImage(hudImage, 0, 132, 0);
						// One icon per 10 health, 5 px apart from x 3: health 80 gives eight icons
						// ending at x 38, and health 9 gives none.
						for (int i = 0; i < player.health / 10; i++) {
							g.drawRegion(AnimatedSprite.sheet, 
									toDeviceX(183), 
									toDeviceX(79), 
									toDeviceX(6), 
									toDeviceX(9), 
									0, 
									3 + (i * 5), 
									137, 
									0);
						}
						// Score rows sit just below the HUD image, with digits 3 px under its
						// bottom and labels 8 px above it.
						int j = 132 + hudImage.getHeight();
						g.fillRect(0, j, 128, screenHeight - j);
						// The high score follows a higher live score, so the HUD shows it at once
						// and saveScores stores it.
						if (player.score > highScore) {
							highScore = player.score;
						}
						String str = String.valueOf(highScore);
						// Pads to five digits, so 1234 shows as 01234; longer numbers are drawn in
						// full.
						int k = 5 - str.length();
						for (int l = 0; l < k; l++) {
							str = "0" + str;
						}
						drawText(str, g, 90, j + 3, 0);
						str = String.valueOf(player.score);
						k = 5 - str.length();
						for (int l = 0; l < k; l++) {
							str = "0" + str;
						}
						drawText(str, g, 51, j + 3, 0);
						byte b = player.lives;
						if (b < 0) {
							b = 0;
						}
						// Lives below zero show as x0.
						drawText("x" + b, g, 18, j + 3, 0);
						currentFont = fontSelectedImage;
						drawText(scoreWords[languageIndex], g, 63, j - 8, 1);
						drawText(hiscoreWords[languageIndex], g, 104, j - 8, 1);
						currentFont = fontImage;
						lastDrawnScore = player.score;
						lastDrawnHealth = player.health;
						lastDrawnLives = player.lives;
					}
				}
				clearingScreen = false;
			} else if ((screen != null) && (!loadingLevel)) {
				g.setClip(0, 0, 128, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, 128, screenHeight);
				screen.paint(g);
			} else {
				g.setClip(0, 0, 128, screenHeight);
				if (screenState == 0) {
					g.setColor(0);
					g.fillRect(0, 0, 128, screenHeight);
				}
				// Menus repaint only on request, except the credits, which scroll every frame.
				if ((redrawRequested) || (screenState == 10)) {
					redrawDone = true;
					g.setColor(0);
					g.fillRect(0, 0, 128, screenHeight);
					if (screenState == 1) {
						qgImage = null;
						firstRun = false;
						g.drawImage(logoImage, 
								relativeX(500) - (logoImage.getWidth() >> 1), 
								relativeY(20), 
								0);
						for (int i = 0; i < menuItems[languageIndex].length; i++) {
							if (i == menuCursor) {
								currentFont = fontSelectedImage;
							} else {
								currentFont = fontImage;
							}
							// Continue is greyed without a save, over any highlight.
							if ((i == 0) && 
								(!gameSaved)) {
								currentFont = fontDisabledImage;
							}
							drawText(menuItems[languageIndex][i], g, relativeX(500), relativeY(420 + i * 90), 1);
						}
						currentFont = fontImage;
						drawText(selectWords[languageIndex], g, relativeX(30), relativeY(950), 0);
						drawText(exitWords[languageIndex], g, relativeX(970), relativeY(950), 2);
					} else if (screenState == 2) {
						for (int i = 0; i < levelNames.length; i++) {
							if (i == levelCursor) {
								currentFont = fontSelectedImage;
							} else {
								currentFont = fontImage;
							}
							drawText(levelNames[i], g, relativeX(500), 25 + i * 17, 1);
						}
						currentFont = fontImage;
						drawText(backWords[languageIndex], g, relativeX(970), relativeY(950), 2);
						drawText(selectWords[languageIndex], g, relativeX(30), relativeY(950), 0);
					} else if (screenState == 3) {
						g.drawImage(logoImage, 
								relativeX(500) - (logoImage.getWidth() >> 1), 
								relativeY(20), 
								0);
						int i2 = 0;
						// sound effects and vibrations are not listed
						for (int i = 0; i < (optionItems[languageIndex]).length; i++) {
							// i2 counts only the rows drawn, so the visible options sit 70
							// per-mille apart with no gaps.
							if ((i != 1) && (i != 3)) {
								if (i == menuCursor) {
									currentFont = fontSelectedImage;
								} else {
									currentFont = fontImage;
								}
								String desc = "";
								if ((i == 0) && (musicOn)) {
									desc = onWords[languageIndex];
								} else if ((i == 0) && (!musicOn)) {
									desc = offWords[languageIndex];
								}
								if ((i == 1) && (sfxOn)) {
									desc = onWords[languageIndex];
								} else if ((i == 1) && (!sfxOn)) {
									desc = offWords[languageIndex];
								}
								if ((i == 3) && (vibrateOn)) {
									desc = onWords[languageIndex];
								} else if ((i == 3) && (!vibrateOn)) {
									desc = offWords[languageIndex];
								}
								// Clear high score is greyed while there is none, matching the
								// cursor skip in keyPressed.
								if ((i == 4) && (highScore == 0)) {
									currentFont = fontDisabledImage;
								}
								drawText((optionItems[languageIndex][i]) + desc, g, relativeX(500), relativeY(460 + i2 * 70), 1);
								i2++;
							}
						}
						currentFont = fontImage;
						drawText(backWords[languageIndex], g, relativeX(970), relativeY(950), 2);
						drawText(selectWords[languageIndex], g, relativeX(30), relativeY(950), 0);
					} else if (screenState == 4) {
						drawText(gameOverWords[languageIndex], g, 64, (screenHeight >> 1) - 4, 1);
					} else if (screenState == 5) {
						g.drawImage(logoImage, 
								relativeX(500) - (logoImage.getWidth() >> 1), 
								relativeY(20), 
								0);
						currentFont = fontImage;
						drawWrappedText(progressLostPrompts[languageIndex], g, relativeX(500), relativeY(500), relativeX(909), relativeY(54), 1);
						drawText(noWords[languageIndex], g, relativeX(970), relativeY(950), 2);
						drawText(yesWords[languageIndex], g, relativeX(30), relativeY(950), 0);
					} else if (screenState == 6) {
						g.drawImage(logoImage, 
								relativeX(500) - (logoImage.getWidth() >> 1), 
								relativeY(20), 
								0);
						currentFont = fontImage;
						drawWrappedText(resetPrompts[languageIndex], g, relativeX(500), relativeY(500), relativeX(909), relativeY(54), 1);
						drawText(noWords[languageIndex], g, relativeX(970), relativeY(950), 2);
						drawText(yesWords[languageIndex], g, relativeX(30), relativeY(950), 0);
					} else if (screenState == 7) {
						currentFont = fontImage;
						for (int i = 0; i < controlLabels[languageIndex].length; i++) {
							if (i == menuCursor) {
								currentFont = fontSelectedImage;
							} else {
								currentFont = fontImage;
							}
							drawText(controlLabels[languageIndex][i], g, relativeX(75), relativeY(125 + i * 90), 0);
							if ((i == menuCursor) && 
								(rebindingKey)) {
								drawText("-", g, relativeX(850), relativeY(125 + i * 90), 3);
							} else {
								String str;
								// Key names are shifted left 6 px per extra character, so "??"
								// starts 6 px left of a one-character name and both end at the
								// same point.
								drawText(str = keyName(controlKeysTemp[i]), g, relativeX(850) - (str.length() - 1) * 6, relativeY(125 + i * 90), 3);
							}
						}
						currentFont = fontImage;
						drawText(backWords[languageIndex], g, relativeX(970), relativeY(950), 2);
						if (rebindingKey) {
							currentFont = fontDisabledImage;
						}
						drawText(changeWords[languageIndex], g, relativeX(30), relativeY(950), 0);
					} else if (screenState == 8) {
						currentFont = fontImage;
						drawWrappedText(musicPrompts[languageIndex], g, relativeX(500), relativeY(450), relativeX(909), relativeY(54), 1);
						drawText(noWords[languageIndex], g, relativeX(970), relativeY(950), 2);
						drawText(yesWords[languageIndex], g, relativeX(30), relativeY(950), 0);
					} else if (screenState == 9) {
						currentFont = fontImage;
						// Help shows about 13 lines of 9 px in a 112 px window at height 160, with
						// arrows when more text lies above or below.
						drawScrollingText(helpTexts[languageIndex], g, relativeX(500), relativeY(100), relativeX(770), relativeY(62), 1, relativeY(700), helpScroll, true);
						drawText(backWords[languageIndex], g, relativeX(970), relativeY(950), 2);
					} else if (screenState == 10) {
						g.drawImage(logoImage, 
								relativeX(500) - (logoImage.getWidth() >> 1),
								relativeY(20), 
								0);
						currentFont = fontImage;
						// Credits rise one pixel per painted frame from -64 and start over after 8
						// * 28 = 224 at height 160.
						drawScrollingText(creditsText, g, relativeX(500), relativeY(430), relativeX(909), relativeY(54), 1, relativeY(350), creditsScroll, false);
						creditsScroll++;
						if (creditsScroll > relativeY(54) * 28) {
							creditsScroll = -relativeY(400);
						}
						drawText(backWords[languageIndex], g, relativeX(970), relativeY(950), 2);
					} else if (screenState == 11) {
						g.drawImage(logoImage, 
								relativeX(500) - (logoImage.getWidth() >> 1), 
								relativeY(20), 
								0);
						// The lower half of the volume image is the empty bar; the upper half is
						// cropped to volume/89 of its width, so 50 fills about 56 percent.
						g.drawRegion(volumeImage, 
								0, 
								volumeImage.getHeight() / 2, 
								volumeImage.getWidth(), 
								volumeImage.getHeight() / 2, 
								0, 
								(128 - volumeImage.getWidth()) / 2, 
								relativeY(572), 
								0);
						if (musicOn) {
							g.drawRegion(volumeImage, 
									0, 
									0, 
									volumeImage.getWidth() * MusicPlayer.getVolume() / 89, 
									volumeImage.getHeight() / 2, 
									0, 
									(128 - volumeImage.getWidth()) / 2, 
									relativeY(572), 
									0);
						}
						currentFont = fontImage;
						drawText(volumeWords[languageIndex], g, relativeX(500), relativeY(454), 1);
						drawText(backWords[languageIndex], g, relativeX(970), relativeY(950), 2);
					} else if (screenState == 12) {
						g.drawImage(logoImage, 
								relativeX(500) - (logoImage.getWidth() >> 1), 
								relativeY(20), 
								0);

						for (int i = 0; i < (skillLevels[languageIndex]).length; i++) {
							if (i == menuCursor) {
								currentFont = fontSelectedImage;
							} else {
								currentFont = fontImage;
							}
							if (i > maxSkillIndex) {
								currentFont = fontDisabledImage;
							}
							drawText(skillLevels[languageIndex][i], g, relativeX(500), relativeY(500 + i * 90), 1);
						}
						currentFont = fontImage;
						drawText(backWords[languageIndex], g, relativeX(970), relativeY(950), 2);
						drawText(selectWords[languageIndex], g, relativeX(30), relativeY(950), 0);
					} else if (screenState == 13) {
						currentFont = fontImage;
						drawWrappedText(exitPrompts[languageIndex], g, relativeX(500), relativeY(450), relativeX(909), relativeY(54), 1);
						drawText(noWords[languageIndex], g, relativeX(970), relativeY(950), 2);
						drawText(yesWords[languageIndex], g, relativeX(30), relativeY(950), 0);
					} else if (screenState == 14) {
						// The loading text is drawn before the transition is queued, so it is on
						// screen while loadGame runs.
						drawText(loadingWords[languageIndex], g, relativeX(500), relativeY(500), 1);
						if (!introStarted) {
							introStarted = true;
							requestTransition();
						}
					} else if (screenState == 15) {
						currentFont = fontImage;
						if (logoImage != null) {
							g.drawImage(logoImage, 
								relativeX(500) - (logoImage.getWidth() >> 1), 
								relativeY(20), 
								0);
						}
						// Soft-key labels use menuCursor as the language, previewing the
						// highlighted one before it is applied.
						drawText(selectWords[menuCursor], g, relativeX(30), relativeY(950), 0);
						if (!firstRun) {
							drawText(backWords[menuCursor], g, relativeX(970), relativeY(950), 2);
						}
						for (int i = 0; i < languageNames.length; i++) {
							if (i == menuCursor) {
								currentFont = fontSelectedImage;
							} else {
								currentFont = fontImage;
							}
							drawText(languageNames[i], g, relativeX(500), relativeY(400 + i * 70), 1);
						}
					} else if (screenState == 16) {
						// White background; qgPhase never reaches 2 in this class, so the splash
						// image is always drawn.
						g.setColor(16777215);
						g.fillRect(0, 0, 128, screenHeight);
						if (qgPhase != 2) {
							if (qgImage == null) {
								qgImage = Image.createImage("/qg.png");
							}
							g.drawImage(qgImage, 
								(64 - (qgImage.getWidth() >> 1)), 
								((screenHeight >> 1) - (qgImage.getHeight() >> 1)), 
								0);
						}
					}
				}
				// A menu request is cleared only after a menu frame has been drawn.
				if (redrawDone) {
					redrawRequested = false;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace(); 
		}  
	}

	/**
	 * Routes a key to the level, the message screen or the menu on display. In play it records the
	 * press for the key's slot; elsewhere it moves cursors and queues screen changes with
	 * requestTransition. Keys arriving while a transition is pending are dropped.
	 */
	public final void keyPressed(int keyCode)
	{
		try {
			if (transitionPending) {
				return;
			}
			if ((level != null) && (screen == null) && (!loadingLevel)) {
				// Key -7 in play queues 101, which saves the game and returns to the main menu.
				if (keyCode == -7) {
					pendingMenu = 101;
					requestTransition();
				}
				long now = System.currentTimeMillis();
				int slot = -1;
				// Each slot is compared in turn and the last match wins; the controls screen keeps
				// bindings distinct, so at most one slot matches.
				if (keyCode == keyCodes[0]) {
					slot = 0;
				}
				if (keyCode == keyCodes[1]) {
					slot = 1;
				}
				if (keyCode == keyCodes[2]) {
					slot = 2;
				}
				if (keyCode == keyCodes[3]) {
					slot = 3;
				}
				if (keyCode == keyCodes[4]) {
					slot = 4;
				}
				if (keyCode == keyCodes[5]) {
					slot = 5;
				}
				if (keyCode == keyCodes[6]) {
					slot = 6;
				}
				if (keyCode == keyCodes[7]) {
					slot = 7;
				}
				if (keyCode == keyCodes[8]) {
					slot = 8;
				}
				// Only the press state and time are set here; update turns them into per-step
				// durations.
				if (slot != -1) {
					keyPressed[slot] = 1;
					keyPressTime[slot] = now;
				}
			} else if ((screen != null) && (!loadingLevel)) {
				// On a message screen only keys -6 and -5 advance; the redraw flag makes update
				// wait until the screen has shown the change.
				if ((keyCode != -6) && (keyCode != -5)) {
					return;
				}
				screen.redraw = true;
				advancingLevel = true;
				requestTransition();
			} else {
				// Every menu key forces the screen to repaint.
				redrawRequested = true;
				redrawDone = false;
				if (screenState == 0) {
					if (keyCode != -5) {
						return;
					}
					// Leaving state 0 goes to the main menu and loads the prop sprite sheet.
					screenState += 1;
					if (!gameSaved) {
						menuCursor = 1;
					}
					AnimatedSprite.loadSheet("/anims.png");
				} else if (screenState == 1) {
					if ((StateCanvas.isDownKey(keyCode)) && 
							(menuCursor < menuItems[languageIndex].length - 1)) {
						menuCursor += 1;
					}
					if ((StateCanvas.isUpKey(keyCode)) && 
							(menuCursor > 0)) {
						menuCursor -= 1;
						if ((!gameSaved) && 
							(menuCursor == 0)) {
							menuCursor = 1;
						}
					}
					// Continue goes straight to the loading screen, whose paint queues the
					// transition.
					if (((keyCode == -6) || (keyCode == -5)) && 
						(menuCursor == 0)) {
						screenState = 14; 
					}
					if (((keyCode == -6) || (StateCanvas.isSelectKey(keyCode))) && 
						(menuCursor == 1)) {
						// With a save, new game first asks whether to drop it; without one it goes
						// to skill selection.
						if (!gameSaved) {
							pendingMenu = 12;
						} else {
							pendingMenu = 5;
						}
						requestTransition();
					}
					if (((keyCode == -6) || (StateCanvas.isSelectKey(keyCode))) && 
						(menuCursor == 2)) {
						pendingMenu = 3;
						requestTransition();
					}
					if (((keyCode == -6) || (StateCanvas.isSelectKey(keyCode))) && 
						(menuCursor == 3)) {
						pendingMenu = 9;
						helpScroll = 0;
						requestTransition();
					}
					if (((keyCode == -6) || (StateCanvas.isSelectKey(keyCode))) && 
						(menuCursor == 4)) {
						pendingMenu = 10;
						requestTransition();
					}
					if (keyCode != -7) {
						return;
					}
					pendingMenu = 13;
					requestTransition();
				} else if (screenState == 2) {
					if ((StateCanvas.isDownKey(keyCode)) && 
							(levelCursor < levelNames.length - 1)) {
						levelCursor += 1;
					}
					if ((StateCanvas.isUpKey(keyCode)) && 
							(levelCursor > 0)) {
						levelCursor -= 1;
					}
					if ((keyCode == -6) || (StateCanvas.isSelectKey(keyCode))) {
						// The ninth row loads level 10.
						pendingLevel = (byte) (levelCursor + 1);
						if (pendingLevel == 9) {
							pendingLevel = 10;
						}
						requestTransition();
					}
					if (keyCode != -7) {
						return;
					}
					pendingMenu = 1;
					requestTransition();
				} else if (screenState == 3) {
					// Moving down skips the hidden rows 1 and 3, and row 4 when there is no high
					// score: from 2 the cursor goes to 4, or to 5.
					if ((StateCanvas.isDownKey(keyCode)) && 
							(menuCursor < optionItems[languageIndex].length - 1)) {
						menuCursor += 1;
						if (menuCursor == 1) {
							menuCursor += 1;
						}
						if (menuCursor == 3) {
							menuCursor += 1;
						}
						if ((menuCursor == 4) && 
							(highScore == 0)) {
							menuCursor = 5;
						}
					}
					// Moving up skips the same rows in reverse: from 5 with no high score it goes
					// to 4, then 3, then 2.
					if ((StateCanvas.isUpKey(keyCode)) && 
							(menuCursor > 0)) {
						menuCursor -= 1;
						if ((menuCursor == 4) && 
							(highScore == 0)) {
							menuCursor = 3;
						}
						if (menuCursor == 3) {
							menuCursor -= 1;
						}
						if (menuCursor == 1) {
							menuCursor -= 1;
						}
					}
					if ((keyCode == -6) || (StateCanvas.isSelectKey(keyCode))) {
						switch (menuCursor) {
							case 0:
								musicOn = (!musicOn);
								if (musicOn) {
									playMusic("/sfx/title.mid", 1);
								} else {
									playMusic(null, -1);
								}
								// With no volume yet recorded, the player volume is set to 50.
								if (savedVolume == -1) {
									MusicPlayer.setVolume(89);
									MusicPlayer.setVolume(50);
								}
								break;
							case 1:
								sfxOn = (!sfxOn);
								break;
							case 2:
								pendingMenu = 11;
								requestTransition();
								break;
							case 3:
								vibrateOn = (!vibrateOn);
								break;
							case 4:
								pendingMenu = 6;
								requestTransition();
								break;
							case 5:
								pendingMenu = 7;
								// Editing works on a copy, so leaving without a valid set keeps
								// the old bindings.
								controlKeysTemp = new byte[9];
								for (int i = 0; i < 9; i++) {
									controlKeysTemp[i] = keyCodes[i];
								}
								rebindingKey = false;
								keysValid = true;
								requestTransition();
								break;
							case 6:
								pendingMenu = 15;
								requestTransition();
								break;
							default:
								break;
						}
					}
					if (keyCode != -7) {
						return;
					}
					pendingMenu = 1;
					requestTransition();
				} else if (screenState == 4) {
					if (!StateCanvas.isSelectKey(keyCode)) {
						return;
					}
					playMusic("/sfx/title.mid", 1);
					pendingMenu = 1;
					// After game over the save no longer counts, so continue greys out.
					gameSaved = false;
					requestTransition();
				} else if (screenState == 5) {
					if (keyCode == -7) {
						pendingMenu = 1;
						requestTransition();
					}
					if ((keyCode != -6) && (!StateCanvas.isSelectKey(keyCode))) {
						return;
					}
					pendingMenu = 12;
					requestTransition();
				} else if (screenState == 6) {
					if (keyCode == -7) {
						pendingMenu = 3;
						requestTransition();
					}
					if ((keyCode != -6) && (!StateCanvas.isSelectKey(keyCode))) {
						return;
					}
					// The reset takes effect at once through saveScores.
					highScore = 0;
					saveScores();
					pendingMenu = 3;
					requestTransition();
				} else if (screenState == 7) {
					if ((StateCanvas.isDownKey(keyCode)) && 
							(menuCursor < controlLabels[languageIndex].length - 1) && 
							(!rebindingKey)) {
						menuCursor += 1;
					}
					if ((StateCanvas.isUpKey(keyCode)) && 
							(menuCursor > 0) && 
							(!rebindingKey)) {
						menuCursor -= 1;
					}
					// Back keeps the edits only when all slots are valid and no rebind is waiting;
					// the edited array itself becomes keyCodes.
					if (keyCode == -7) {
						if ((keysValid) && (!rebindingKey)) {
							keyCodes = controlKeysTemp;
							pendingMenu = 3;
							requestTransition();
						} else {
							pendingMenu = 3;
							requestTransition();
						}
					} else if (((keyCode != -6) && (!StateCanvas.isSelectKey(keyCode))) || (rebindingKey)) {
						// While rebinding, keys without a name are ignored and the wait goes on;
						// -6 and -5 are among them.
						if ((!rebindingKey) || 
							(keyName(keyCode).compareTo("??") == 0)) {
							return;
						}
						// The byte cast means only codes in -128 to 127 bind as typed.
						controlKeysTemp[menuCursor] = (byte) keyCode;
						keysValid = true;
						// a key bound twice is cleared on the other slot, which blocks saving
						for (int i = 0; i < controlKeysTemp.length; i++) {
							if ((controlKeysTemp[i] == controlKeysTemp[menuCursor]) && 
									(i != menuCursor)) {
								controlKeysTemp[i] = -100;
							}
							if (controlKeysTemp[i] == -100) {
								keysValid = false;
							}
						}
						rebindingKey = false;
					} else {
						// Select on a row starts waiting for the new key.
						rebindingKey = true;
					}
				} else if (screenState == 8) {
					if (keyCode == -7) {
						musicOn = false;
						pendingMenu = 1;
						requestTransition();
					}
					if ((keyCode != -6) && (!StateCanvas.isSelectKey(keyCode))) {
						return;
					}
					// Yes turns music on and starts the title tune; with no recorded volume it is
					// set to 50.
					musicOn = true;
					playMusic("/sfx/title.mid", 1);
					if (savedVolume == -1) {
						MusicPlayer.setVolume(50);
					}
					pendingMenu = 1;
					requestTransition();
				} else if (screenState == 9) {
					// Down scrolls only while drawScrollingText reports text below the window.
					if ((StateCanvas.isDownKey(keyCode)) && 
							(!textFits)) {
						helpScroll += relativeY(62);
					}
					if ((StateCanvas.isUpKey(keyCode)) && 
							(helpScroll > 0)) {
						helpScroll -= relativeY(62);
					}
					if (keyCode != -7) {
						return;
					}
					pendingMenu = 1;
					requestTransition();
				} else if (screenState == 10) {
					if (keyCode != -7) {
						return;
					}
					pendingMenu = 1;
					requestTransition();
				} else if (screenState == 11) {
					int v;
					if (keyCode == -7) {
						pendingMenu = 3;
						requestTransition();
					} else if ((keyCode != -3) && (keyCode != Canvas.KEY_NUM4)) {
						if (((keyCode != -4) && (keyCode != Canvas.KEY_NUM6)) || (!musicOn)) {
							return;
						}
						v = MusicPlayer.getVolume() + 10;
						if (v > 89) {
							v = 89;
						}
						MusicPlayer.setVolume(v);
						savedVolume = v;
					} else {
						if (!musicOn) {
							return;
						}
						v = MusicPlayer.getVolume() - 10;
						if (v < 0) {
							v = 0;
						}
						MusicPlayer.setVolume(v);
						savedVolume = v;
					}
				} else if (screenState == 12) {
					if ((StateCanvas.isDownKey(keyCode)) && 
						(menuCursor < maxSkillIndex)) {
						menuCursor += 1;
					}
					if ((StateCanvas.isUpKey(keyCode)) && 
							(menuCursor > 0)) {
						menuCursor -= 1;
					}
					if ((keyCode == -6) || (StateCanvas.isSelectKey(keyCode))) {
						// A new game always starts at level 1 with the story of message 0.
						selectedSkill = (byte) menuCursor;
						pendingLevel = 1;
						requestTransition();
					}
					if (keyCode != -7) {
						return;
					}
					pendingMenu = 1;
					requestTransition();
				} else if (screenState == 13) {
					if (keyCode == -7) {
						pendingMenu = 1;
						requestTransition();
					}
					if ((keyCode != -6) && (!StateCanvas.isSelectKey(keyCode))) {
						return;
					}
					// destroyApp waits for the loop to end, and the loop's flushGraphics waits for
					// this key thread, so it runs on a thread of its own.
					new Thread() {
						public void run() {
							try {
								// Exit ends the application.
								MIDletTemplate.midlet.destroyApp(true);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}.start();
				} else {
					if (screenState != 15) {
						return;
					}
					if ((StateCanvas.isDownKey(keyCode)) && 
							(menuCursor < languageNames.length - 1)) {
						menuCursor += 1;
					}
					if ((StateCanvas.isUpKey(keyCode)) && 
							(menuCursor > 0)) {
						menuCursor -= 1;
					}
					// On a first run the back key is not accepted and only select applies a
					// language.
					if ((keyCode != -7) || (firstRun)) {
						if ((keyCode != -6) && (!StateCanvas.isSelectKey(keyCode))) {
							return;
						}
						languageIndex = (byte) menuCursor;
						buildCredits();
						if (firstRun) {
							// After a first-run language choice the music prompt follows;
							// otherwise the options screen returns.
							pendingMenu = 8;
						} else {
							pendingMenu = 3;
						}
						requestTransition();
						return;
					}
					pendingMenu = 3;
					requestTransition();
				}
			}	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Mirrors keyPressed for the slot of a released key, storing the release time for update. It
	 * acts whenever a level is loaded, even with a message on screen.
	 */
	public final void keyReleased(int key) {
		if ((level != null) && (!loadingLevel)) {
			long now = System.currentTimeMillis();
			int slot = -1;
			if (key == keyCodes[0]) {
				slot = 0;
			}
			if (key == keyCodes[1]) {
				slot = 1;
			}
			if (key == keyCodes[2]) {
				slot = 2;
			}
			if (key == keyCodes[3]) {
				slot = 3;
			}
			if (key == keyCodes[4]) {
				slot = 4;
			}
			if (key == keyCodes[5]) {
				slot = 5;
			}
			if (key == keyCodes[6]) {
				slot = 6;
			}
			if (key == keyCodes[7]) {
				slot = 7;
			}
			if (key == keyCodes[8]) {
				slot = 8;
			}
			if (slot != -1) {
				keyPressed[slot] = 0;
				keyReleaseTime[slot] = now;
			}
		}
	}

	/**
	 * Adds an enemy in the next slot and gives it the shared sprites, its level mark and an
	 * optional item. Callers must keep actorCount below 4, since slot 5 does not exist. An item is
	 * created only for a heldItem above 0.
	 */
	public static void spawnActor(int x, int y, int segment, int kind, int heldItem) {
		actorCount += 1;
		actors[(actorCount)] = new Fighter(x, y, segment, level, kind, actorCount);
		// the sprite sheet is shared and reloaded only when the actor kind changes
		if ((sheetKey != actors[(actorCount)].kind) || (enemyImage == null)) {
			try {
				if (enemySprites != null) {
					enemySprites.release();
				}
				enemySprites = null;
				enemySprites = new SpriteSet(actors[(actorCount)].spriteId, 
						1, 
						actors[(actorCount)].spriteId + 1, 
						1, 
						null);
				enemyImage = null;
				enemyImage = Image.createImage(actors[(actorCount)].imagePath);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			enemySprites.image = null;
			enemySprites.image = enemyImage;
			sheetKey = actors[(actorCount)].kind;
		}
		actors[(actorCount)].sprites = enemySprites;
		actors[(actorCount)].animator = new Sprite(actors[(actorCount)].sprites, 65536);
		actors[(actorCount)].animator.setAnimation("stand", 0);
		// Without a mark for the kind, the enemy keeps the damage table and health the Fighter
		// constructor gave it.
		Mark mark = level.getMark(kind);
		if (mark != null) {
			// The level mark for the kind supplies the damage table and starting health; skill 2
			// doubles the health, so 40 becomes 80.
			actors[(actorCount)].damageTable = mark.values;
			actors[(actorCount)].health = mark.health;
			if (selectedSkill == 2) {
				actors[(actorCount)].health <<= 1;
			}
		}
		if (heldItem > 0) {
			actors[(actorCount)].holdItem(new Item(heldItem));
		}
	}

	/**
	 * Releases the actor at index and fills the hole with the last enemy, renumbering it, so slots
	 * stay packed. Slot 0 is never refilled, and removing the last slot only clears it.
	 */
	public static void removeActor(int index) {
		actors[index].release();
		actors[index] = null;
		if ((index != actorCount) && (actorCount != 0) && (index != 0)) {
			actors[index] = actors[(actorCount)];
			actors[(actorCount)] = null;
			actors[index].actorId = index;
		}
		actorCount -= 1;
	}

	/**
	 * Shows the marker on side for 3000 ms: 0 on the right edge, 1 left, 2 top, 3 bottom.
	 */
	public static void showMarker(byte side) {
		markerTimer = 3000;
		markerSide = side;
	}

	/**
	 * Prepares the story for a level and returns true for 1 to 8, 10 and 11; any other number
	 * returns false with nothing changed but pendingLevel. Level data is dropped so the message
	 * screen takes over.
	 */
	private boolean selectLevel(int selection) {
		pendingLevel = (byte) selection;
		try {
			if ((selection >= 1) && (selection <= 8)) {
				loadMenuImages();
				// The first message of the story; update shows the rest and loads the level.
				screen = new MessageView((byte) levelIds[selection - 1]);
				currentLevelId = levelIds[(selection - 1)];
				currentDifficulty = levelDifficulty[(selection - 1)];
			} else if (selection == 10) {
				loadMenuImages();
				screen = new MessageView((byte) levelIds[8]);
				currentLevelId = levelIds[8];
				currentDifficulty = levelDifficulty[8];
			} else {
				if (selection != 11) {
					return false;
				}
				loadMenuImages();
				screen = new MessageView((byte) levelIds[9]);
				currentLevelId = levelIds[9];
				currentDifficulty = levelDifficulty[9];
			}
			level = null;
			playMusic("/sfx/splash.mid", 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Loads the tiles and level data for a level number from the packs, creates the player, places
	 * the camera, and sets up the props of that stage. Callers release the previous level first,
	 * because it reuses the static props.
	 */
	private void loadLevel(int levelNumber) {
		markerTimer = 0;
		loadingLevel = true;
		clearingScreen = true;
		logoImage = null;
		volumeImage = null;
		fontDisabledImage = null;
		AnimatedSprite.loadSheet("/anims.png");
		try {
			hudImage = Image.createImage("/hud.png");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		try {
			String tilesFileName = "/map" + levelNumber + ".dd2.tiles.png";
			stageId = levelNumber;
			// Pack 0 holds one tile entry per level; pack 1 holds two data entries per level from
			// 18 on, 22 and 23 for level 3.
			tileMap = new TileLayer(new DataInputStream(openResource(levelNumber - 1, 0)), true, 128, 132);
			tileMap.setTileImage(Image.createImage(tilesFileName));
			level = new LevelData(tileMap, 
					new DataInputStream(openResource(18 + (levelNumber - 1 << 1), 1)), 
										new DataInputStream(openResource(19 + (levelNumber - 1 << 1), 1)));
			player = null;
			player = new Fighter(level.startX, 
					level.startY, 
					level.startSegment, 
					level, 
					0, 
					0);
			actors[0] = player;
			actorCount = 0;
			// Puts the player 42 logical pixels from the left and 131 from the top before
			// updateCamera applies the wave limits.
			cameraX = ((player.posX >> 8) - viewOffsetX);
			cameraY = ((player.posY >> 8) - viewOffsetY);
			updateCamera();
			stateTimer = 0;
			sceneTimer = 0;	
			if (stageId == 1) {
				animations = new AnimatedSprite[2];
				animations[0] = new AnimatedSprite((byte) 6, (byte) 0);
				animations[0].setState((byte) 2);
				animations[1] = new AnimatedSprite((byte) 6, (byte) 0);
				animations[1].setState((byte) 2);
				animX = new int[2];
				animX[0] = 634;
				animX[1] = 826;
				animY = new int[2];
				animY[0] = 345;
				animY[1] = 329;
			}
			if (stageId == 2) {
				heliShotSpeed = (byte) toDeviceX(64);
				heliImage1 = Image.createImage("/heli1.png");
				heliX = heliResetX;
				heliFlying = true;
				heliFiring = false;
				heliShotCount = 0;
				heliImage2 = Image.createImage("/heli2.png");
				heliY = heliStartY;
				heliShaking = false;
				// Stage 2 starts 150 logical pixels further right, toDeviceX(200).
				cameraX += toDeviceX(200);
			}
			if (stageId == 3) {
				helicopterDoorImage = Image.createImage("/heli_door.png");
			}
			doorOpen = false;
			if (stageId == 4) {
				crusherImage = Image.createImage("/zgniatarka.png");
				crusherClosed = false;
				riverJump = false;
				animations = new AnimatedSprite[9];
				animations[0] = new AnimatedSprite((byte) 9, (byte) 0);
				animations[1] = new AnimatedSprite((byte) 9, (byte) 0);
				animations[2] = new AnimatedSprite((byte) 9, (byte) 0);
				animations[3] = new AnimatedSprite((byte) 9, (byte) 0);
				animations[4] = new AnimatedSprite((byte) 9, (byte) 0);
				animations[5] = new AnimatedSprite((byte) 18, (byte) 0);
				animations[6] = new AnimatedSprite((byte) 19, (byte) 0);
				animations[7] = new AnimatedSprite((byte) 19, (byte) 0);
				animations[8] = new AnimatedSprite((byte) 18, (byte) 0);
				animations[4].seekEnd();
				animations[0].setState((byte) 2);
				animations[1].setState((byte) 2);
				animations[2].setState((byte) 2);
				animations[3].setState((byte) 2);
				animations[4].setState((byte) 2);
				animX = new int[9];
				animX[0] = 440;
				animX[1] = 440;
				animX[2] = 968;
				animX[3] = 1216;
				animX[4] = 1056;
				animX[5] = 1168;
				animX[6] = 1168;
				animX[7] = 1056;
				animX[8] = 1056;
				animY = new int[9];
				animY[0] = 81;
				animY[1] = 561;
				animY[2] = 561;
				animY[3] = 497;
				animY[4] = 497;
				animY[5] = 554;
				animY[6] = 570;
				animY[7] = 554;
				animY[8] = 570;
			}
			if (stageId == 5) {
				animations = new AnimatedSprite[8];
				animations[0] = new AnimatedSprite((byte) 7, (byte) 0);
				animations[0].setState((byte) 2);
				animations[1] = new AnimatedSprite((byte) 24, (byte) 0);
				animations[2] = new AnimatedSprite((byte) 24, (byte) 0);
				animations[3] = new AnimatedSprite((byte) 25, (byte) 0);
				animations[4] = new AnimatedSprite((byte) 26, (byte) 0);
				animations[5] = new AnimatedSprite((byte) 26, (byte) 0);
				animations[6] = new AnimatedSprite((byte) 26, (byte) 0);
				animations[7] = new AnimatedSprite((byte) 28, AnimatedSprite.anchorCenter);
				animations[7].visible = false;
				animations[4].setState((byte) 2);
				animations[5].setState((byte) 2);
				animations[6].setState((byte) 2);
				animX = new int[8];
				animX[0] = 554;
				animX[1] = 448;
				animX[2] = 448;
				animX[3] = 448;
				// Track props are placed from trainOffset, so a saved offset read before this call
				// puts them back where they were.
				animX[4] = trainBaseX + (trainOffset >> 8) + 111;
				animX[5] = trainBaseX + (trainOffset >> 8) + 120;
				animX[6] = trainBaseX + (trainOffset >> 8) + 152;
				animY = new int[8];
				animY[0] = 41;
				animY[1] = 200;
				animY[2] = 248;
				animY[3] = 280;
				animY[4] = 72;
				animY[5] = 87;
				animY[6] = 103;
				trackIndex = 4;
				for (int i = 18; i <= 22; i++) {
					for (int j = 0; j < level.leftLines[i].count; j++) {
						// Segments 18 to 22 and points of segment 16 start shifted by the train
						// position plus 40, 155 px for the starting offset.
						level.leftLines[i].xs[j] += (trainOffset >> 8) + 40;
					}
					for (int j = 0; j < level.rightLines[i].count; j++) {
						level.rightLines[i].xs[j] += (trainOffset >> 8) + 40;
					}
				}
				for (int j = 2; j <= 5; j++) {
					level.leftLines[16].xs[j] += (trainOffset >> 8) + 40;
				}
				trainImage = Image.createImage("/tracktor.png");
			}
			trainRunning = false;
			if (stageId == 6) {
				platformFrameA = platformFirstSlot;
				platformFrameB = platformSmallFirst;
				smallPlatformImage = Image.createImage("/platforma_mala.png");
				bigPlatformImage = Image.createImage("/platforma_duza.png");
				smallPlatformFadeImage = Image.createImage("/platforma_mala_znika.png");
				bigPlatformFadeImage = Image.createImage("/platforma_duza_znika.png");
				spawnIndex = 0;
			}
			if (stageId == 7) {
				dropIndex = 0;
				animations = new AnimatedSprite[21];
				animations[0] = new AnimatedSprite((byte) 2, (byte) 0);
				animations[1] = new AnimatedSprite((byte) 3, (byte) 0);
				animations[2] = new AnimatedSprite((byte) 3, (byte) 0);
				animations[3] = new AnimatedSprite((byte) 3, (byte) 0);
				animations[4] = new AnimatedSprite((byte) 2, (byte) 0);
				animations[5] = new AnimatedSprite((byte) 8, (byte) 0);
				animations[6] = new AnimatedSprite((byte) 8, (byte) 0);
				animations[7] = new AnimatedSprite((byte) 8, (byte) 0);
				animations[8] = new AnimatedSprite((byte) 8, (byte) 0);
				animations[5].seekEnd();
				animations[7].seekEnd();
				animations[5].setState((byte) 2);
				animations[6].setState((byte) 2);
				animations[7].setState((byte) 2);
				animations[8].setState((byte) 2);
				animations[9] = new AnimatedSprite((byte) 20, (byte) 0);
				animations[10] = new AnimatedSprite((byte) 21, (byte) 0);
				animations[11] = new AnimatedSprite((byte) 21, (byte) 0);
				animations[12] = new AnimatedSprite((byte) 21, (byte) 0);
				animations[13] = new AnimatedSprite((byte) 21, (byte) 0);
				animations[14] = new AnimatedSprite((byte) 22, (byte) 0);
				animations[15] = new AnimatedSprite((byte) 20, (byte) 0);
				animations[16] = new AnimatedSprite((byte) 21, (byte) 0);
				animations[17] = new AnimatedSprite((byte) 21, (byte) 0);
				animations[18] = new AnimatedSprite((byte) 22, (byte) 0);
				animations[15].setState((byte) 6);
				animations[16].setState((byte) 6);
				animations[17].setState((byte) 6);
				animations[18].setState((byte) 6);
				animations[19] = new AnimatedSprite((byte) 20, (byte) 0);
				animations[20] = new AnimatedSprite((byte) 22, (byte) 0);
				animX = new int[21];
				animX[0] = 593;
				animX[1] = 673;
				animX[2] = 705;
				animX[3] = 705;
				animX[4] = 593;
				animX[5] = 298;
				animX[6] = 458;
				animX[7] = 826;
				animX[8] = 986;
				animX[9] = 72;
				animX[10] = 80;
				animX[11] = 88;
				animX[12] = 96;
				animX[13] = 104;
				animX[14] = 112;
				animX[15] = 128;
				animX[16] = 136;
				animX[17] = 144;
				animX[18] = 152;
				animX[19] = 176;
				animX[20] = 184;
				animY = new int[21];
				animY[0] = 143;
				animY[1] = 111;
				animY[2] = 143;
				animY[3] = 63;
				animY[4] = 47;
				animY[5] = 72;
				animY[6] = 72;
				animY[7] = 72;
				animY[8] = 72;
				animY[9] = 80;
				animY[10] = 80;
				animY[11] = 80;
				animY[12] = 80;
				animY[13] = 80;
				animY[14] = 80;
				animY[15] = 128;
				animY[16] = 128;
				animY[17] = 128;
				animY[18] = 128;
				animY[19] = 128;
				animY[20] = 128;
				coinsA = 0;
				coinsB = 0;
			}
			inCutscene = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every level plays the same looping tune with slot -1.
		playMusic("/sfx/st1.mid", -1);
		hideActors = false;
		loadingLevel = false;
	}

	/**
	 * Adds an item with the given 8.8 position and velocity, ground line and type, always with
	 * damage 9; it does nothing when three items are out.
	 */
	public static void spawnItem(int x, int y, int velX, int velY, int groundY, int type) {
		if (itemCount < 3) {
			Item item = new Item(x, y, velX, velY, (byte) type);
			item.state = 0;
			items[itemCount] = item;
			itemCount += 1;
			item.spawned = false;
			item.groundY = groundY;
			item.damage = 9;
		}
	}

	/**
	 * Same 3-item limit; the item records its slot, which removeItem keeps up to date.
	 */
	public static void addItem(Item item) {
		if (itemCount < 3) {
			items[itemCount] = item;
			item.slot = (byte) itemCount;
			itemCount += 1;
		}
	}

	/**
	 * Moves the last item into the hole and updates its slot, so item order is not kept.
	 */
	public static void removeItem(int index) {
		items[index] = null;
		if ((index != itemCount - 1) && 
				(itemCount > 1)) {
			items[index] = items[(itemCount - 1)];
			items[(itemCount - 1)] = null;
			items[index].slot = ((byte) index);
		}
		itemCount -= 1;
	}

	/**
	 * Draws one stage 6 platform slot. Index 14 and 15 use the small images and every other index
	 * the big ones. In the last 1500 ms of a cycle the fade image blinks: at 2100 ms, slot 13
	 * gives (2100 + 390) % 150 = 90, over 75, so the fade image shows.
	 */
	private void drawPlatform(Graphics g, int index) {
		try {
			Image img;
			if ((index != 14) && (index != 15)) {
				if ((stateTimer >= platformCycleTime - 1500) && 
						((stateTimer + index * 30) % 150 > 75)) {
					img = bigPlatformFadeImage;
				} else {
					img = bigPlatformImage;
				}
			} else if ((stateTimer >= platformCycleTime - 1500) && 
					((stateTimer + index * 30) % 150 > 75)) {
				img = smallPlatformFadeImage;
			} else {
				img = smallPlatformImage;
			}
			// Slots from 13 index the big position arrays and lower slots the small ones.
			if (index >= platformFirstSlot) {
				g.drawImage(img, 
						toDeviceX(platformXs[(index - platformFirstSlot)] - cameraX), 
						toDeviceX(platformYs[(index - platformFirstSlot)] - cameraY), 
						0);
				return;
			}
			g.drawImage(img, 
					toDeviceX(platformSmallXs[(index - platformSmallFirst)] - cameraX), 
					toDeviceX(platformSmallYs[(index - platformSmallFirst)] - cameraY), 
					0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues a transition for update and clears the pause flag; transitionTimer restarts at 0.
	 */
	public static void requestTransition() {
		transitionPending = true;
		transitionTimer = 0;
		gamePaused = false;
	}

	/**
	 * Draws a string from the current 6 px glyph sheet. Alignment 1 centres on x, 2 ends at x and
	 * any other value starts at x: "back" at alignment 1 starts 10 px left of x. Newlines draw
	 * nothing but still take 6 px.
	 */
	public static void drawText(String str, Graphics g, int x, int y, int alignment) {
		int cursorX = x;
		if (alignment == 1) {
			cursorX -= (str.length() * 6 >> 1) - 2;
		} else if (alignment == 2) {
			cursorX -= str.length() * 6;
		}
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			int yShift = 0;
			int extraHeight = 0;
			if (c != '\n') {
				try {
					// Plain characters map by code minus 32 into rows of 32: 'A' gives 33, row 1
					// column 1, the source at 6, 6.
					int column = c - ' ';
					int row = 0;
					if (c == '™') {
						column = 0;
						row = 2;
					} else if (c == '©') {
						column = 0;
						row = 1;
					} else if (c == '¿') {
						column = 30;
						row = 0;
					} else if (c == '¡') {
						column = 1;
						row = 0;
					} else if (c > 'z') {
						// accented glyphs start at the fourth font row and are taller
						row = 3;
						yShift = -3;
						extraHeight = 3;
						for (int index = 0; index < charMapping.length; index++) {
							if (charMapping[index] == (short) c) {
								column = index;
								index = charMapping.length;
							}
						}
						if (column >= 32) {
							column -= 32;
						}
					}
					while (column >= 32) {
						column -= 32;
						row++;
					}
					g.drawRegion(currentFont, column * 6, row * 6, 6, extraHeight + 6, 0, cursorX, y + yShift, 0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			cursorX += 6;
		}
	}

	/**
	 * Word-wraps text centred on x, 6 px per character. A word moves to the next line when the
	 * line would pass maxWidth: at 116 px that is 19 characters. A newline breaks the line when
	 * found at the start of one.
	 */
	public static void drawWrappedText(String str, Graphics g, int x, int y, int maxWidth, int lineHeight, int alignment) {
		String lineText = "";
		int start = 0;
		int end = 0;
		int lineY = y;
		boolean lineEnded = true;
		while ((end >= 0) && (end != str.length())) {
			int newline = str.indexOf('\n', start);
			if ((newline > 0) && ((newline - start) * 6 < maxWidth) && (lineEnded)) {
				end = newline;
				drawText(lineText + str.substring(start, end) + " ", g, x, lineY, 1); 
				lineY += lineHeight; 
				lineText = ""; 
				lineEnded = true;
			} else {
				lineEnded = false;
				end = str.indexOf(' ', start);
				if (end < 0) {
					end = str.length();
				}
				if ((end - start + lineText.length()) * 6 > maxWidth) {
					drawText(lineText, g, x, lineY, 1);
					lineY += lineHeight;
					lineText = "";
					lineEnded = true;
				}
				lineText = lineText + str.substring(start, end) + " ";
			}
			start = end + 1;
		}
		drawText(lineText, g, x, lineY, 1);
	}

	/**
	 * Word-wraps like drawWrappedText but draws only lines firstLine to lastLine of the scroll
	 * window, shifted up by scrolled. With showIndicators it draws arrows when lines lie above or
	 * below and sets textFits.
	 */
	private static void drawScrollingText(String str, Graphics g, int x, int y, int width, int lineHeight, int alignment, int height, int scrolled, boolean showIndicators) {
		String lineText = "";
		int start = 0;
		int end = 0;
		boolean lastShown = false;
		int lineY = y;
		int firstLine = scrolled / lineHeight;
		int lastLine = height / lineHeight + firstLine;
		int curLine = 0;
		if ((showIndicators) && (firstLine != 0)) {
			g.setColor(255, 255, 255);
			g.fillTriangle(x - 10, y - 5, x, y - 9, x + 10, y - 5);
		}
		try {
			boolean lineEnded = true;
			while ((end >= 0) && (end != str.length())) {
				int newline = str.indexOf('\n', start);
				if ((newline > 0) && ((newline - start + lineText.length()) * 6 < width) && (lineEnded)) {
					end = newline;
					if ((curLine >= firstLine) && (curLine <= lastLine)) {
						drawText(lineText + str.substring(start, end) + " ", g, x, lineY - scrolled, 1);
					}
					lineY += lineHeight;
					lineText = "";
					curLine++;
					lineEnded = true;
				} else {
					lineEnded = false;
					end = str.indexOf(' ', start);
					if (end < 0) {
						end = str.length();
					}
					if ((end - start + lineText.length()) * 6 > width) {
						if ((curLine >= firstLine) && (curLine <= lastLine)) {
							drawText(lineText, g, x, lineY - scrolled, 1);
						}
						lineY += lineHeight;
						lineText = "";
						curLine++;
						lineEnded = true;
						// the word is read again on the next line
						end = start - 1;
					} else {
						lineText = lineText + str.substring(start, end) + " ";
					}
				}
				start = end + 1;
			}
			if ((curLine >= firstLine) && (curLine <= lastLine)) {
				lastShown = true;
				drawText(lineText, g, x, lineY - scrolled, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The last line was not drawn, so more text lies below and the help screen may scroll
		// down.
		if ((!lastShown) && 
			(showIndicators)) {
			textFits = false;
			g.setColor(255, 255, 255);
			g.fillTriangle(x - 10, y + height + 5, x, y + height + 9, x + 10, y + height + 5);
			return;
		}
		textFits = true;
	}

	/**
	 * Stops and releases whatever is playing, saving its volume, and records the tune and slot; it
	 * starts the tune only when music is on. null therefore silences music, and a recorded volume
	 * is applied to the new tune.
	 */
	public static void playMusic(String music, int slot) {
		pendingMusic = music;
		Integer playId = MusicPlayer.getPlayingId();
		pendingMusicSlot = slot;
		if (playId != null) {
			savedVolume = MusicPlayer.getVolume();
			MusicPlayer.stop();
		}
		MusicPlayer.releaseAll();
		if ((musicOn) && (music != null)) {
			try {
				MusicPlayer.play(MusicPlayer.load(music), slot);
				if (savedVolume != -1) {
					MusicPlayer.setVolume(savedVolume);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Writes the running level, or the level of the story on screen, to the single record of
	 * "dd2save"; loadGame must read back in the same order. The first save adds the record and
	 * later ones overwrite it.
	 */
	private void saveGame() {
		try {
			RecordEnumeration re = null;
			RecordStore rs = RecordStore.openRecordStore("dd2save", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (level != null) {
				out.writeByte(1);
				out.writeInt(trainOffset);
				out.writeInt(stageId);
				out.writeByte(level.waveIndex);
				out.writeByte(level.waves[level.waveIndex].currentLayer);
				out.writeByte(level.waves[level.waveIndex].nextPart);
				out.writeInt(cameraX);
				out.writeInt(cameraY);
				out.writeInt(tileMap.firstCol);
				out.writeInt(tileMap.firstRow);
				out.writeInt(transitionTimer);
				out.writeBoolean(transitionPending);
				out.writeBoolean(gamePaused);
				out.writeByte(pendingLevel);
				out.writeBoolean(inCutscene);
				out.writeInt(stateTimer);
				out.writeInt(sceneTimer);
				out.writeBoolean(crusherClosed);
				out.writeInt(heliX);
				out.writeBoolean(heliFlying);
				out.writeBoolean(heliFiring);
				out.writeByte(heliShotCount);
				out.writeByte(heliShotSpeed);
				out.writeInt(heliY);
				out.writeBoolean(heliShaking);
				out.writeInt(platformFrameA);
				out.writeInt(platformFrameB);
				out.writeInt(spawnIndex);
				out.writeInt(dropIndex);
				out.writeByte(coinsA);
				out.writeByte(coinsB);
				out.writeBoolean(trainRunning);
				out.writeByte(trackIndex);
				out.writeBoolean(checkpointSaved);
				out.writeBoolean(riverJump);
				out.writeByte(actorCount);
				// Kinds and held item types come before the full actor states, so loadGame can
				// spawn the enemies before loading into them.
				for (int i = 1; i <= actorCount; i++) {
					out.writeInt(actors[i].kind);
					if (actors[i].heldItem != null) {
						out.writeByte(actors[i].heldItem.type);
					} else {
						out.writeByte(-1);
					}
				}
				player.save(out);
				for (int i = 1; i <= actorCount; i++) {
					actors[i].save(out);
				}
				out.writeByte(itemCount);
				for (int i = 0; i < itemCount; i++) {
					out.writeByte(items[i].type);
					items[i].save(out);
				}
				if (animations != null) {
					for (int i = 0; i < animations.length; i++) {
						animations[i].save(out);
					}
				}
			} else { 
				// With a message up, tag 2 saves only the level to introduce.
				if (screen != null) {
					out.writeByte(2);
					out.writeByte(pendingLevel); 
				}
			}
			byte[] data = bytes.toByteArray();
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				re = rs.enumerateRecords(null, null, false); 
				rs.setRecord(re.nextRecordId(), data, 0, data.length);
			}
			bytes.reset();
			bytes.close(); 
			out.close(); 
			rs.closeRecordStore();
			gameSaved = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}  
	}

	/**
	 * Reads the record written by saveGame and rebuilds that state; it always returns null. Tag 1
	 * restores a level, tag 2 shows the story of a queued level.
	 */
	private String loadGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore("dd2save", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false); 
			byte[] data = rs.getRecord(re.nextRecordId()); 
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bytes); 
			byte tag = in.readByte();
			if (tag == 1) {
				// trainOffset is read before loadLevel because loadLevel places the train lines
				// and props from it.
				trainOffset = in.readInt();
				stageId = in.readInt();
				loadLevel(stageId);
				// loadLevel cleared loadingLevel; it is set again so the level is left alone until
				// it is fully restored.
				loadingLevel = true;
				level.waveIndex = in.readByte();
				level.waves[level.waveIndex].currentLayer = in.readByte();
				level.waves[level.waveIndex].nextPart = in.readByte();
				cameraX = in.readInt();
				cameraY = in.readInt();
				// Scrolling first loads the layer around the camera, then the saved first column
				// and row replace what scrollTo set.
				tileMap.scrollTo(toDeviceX(cameraX), toDeviceX(cameraY));
				tileMap.firstCol = in.readInt();
				tileMap.firstRow = in.readInt();
				transitionTimer = in.readInt();
				transitionPending = in.readBoolean();
				gamePaused = in.readBoolean();
				pendingLevel = in.readByte();
				inCutscene = in.readBoolean();
				stateTimer = in.readInt();
				sceneTimer = in.readInt();
				crusherClosed = in.readBoolean();
				heliX = in.readInt();
				heliFlying = in.readBoolean();
				heliFiring = in.readBoolean();
				heliShotCount = in.readByte();
				heliShotSpeed = in.readByte();
				heliY = in.readInt();
				heliShaking = in.readBoolean();
				// loadLevel started the level's tune: a take-off saved after its jingle began
				// plays the jingle again, since the level ends when it does.
				if ((stageId == 2) && (heliShaking || (heliY == heliMinY))) {
					playMusic("/sfx/clear.mid", 1);
				}
				platformFrameA = in.readInt();
				platformFrameB = in.readInt();
				spawnIndex = in.readInt();
				dropIndex = in.readInt();
				coinsA = in.readByte();
				coinsB = in.readByte();
				// LevelData is fresh, so the walls are grown again by their saved step counts, 8
				// px each.
				if (stageId == 7) {
					level.leftLines[5].shiftX(0, 8 * coinsA);
					level.leftLines[5].shiftX(1, 8 * coinsA);
					level.leftLines[19].shiftX(0, 8 * coinsB);
					level.leftLines[19].shiftX(1, 8 * coinsB);
				}
				trainRunning = in.readBoolean();
				trackIndex = in.readByte();
				checkpointSaved = in.readBoolean();
				riverJump = in.readBoolean();
				byte savedActors = in.readByte();
				for (int i = 1; i <= savedActors; i++) {
					// Each actor comes back from its saved kind and held item type; a -1 byte gives
					// no item.
					spawnActor(0, 0, 0, in.readInt(), in.readByte());
				}
				// The player state loads after the enemies are spawned, matching the write order.
				player.load(in);
				for (int i = 1; i <= actorCount; i++) {
					actors[i].load(in);
				}
				itemCount = in.readByte();
				for (int i = 0; i < itemCount; i++) {
					byte type = in.readByte();
					items[i] = new Item(type);
					items[i].load(in);
				}
				if (animations != null) {
					for (int i = 0; i < animations.length; i++) {
						animations[i].load(in);
					}
				}
			} else if (tag == 2) {
				pendingLevel = in.readByte();
				selectLevel(pendingLevel);
			}
			loadingLevel = false;
			bytes.close(); 
			in.close(); 
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}  
		return null; 
	}

	/**
	 * Writes the high score, save flag, settings, volume, language, the nine key codes and the
	 * skill limit to the single record of "dd2scores", in the order loadScores reads them.
	 */
	private void saveScores() {
		try {
			RecordEnumeration re = null;
			RecordStore rs = RecordStore.openRecordStore("dd2scores", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes); 
			out.writeInt(highScore); 
			out.writeBoolean(gameSaved);
			out.writeBoolean(vibrateOn);
			out.writeBoolean(sfxOn);
			// While a tune plays its live volume is stored; otherwise the last recorded one, which
			// may be -1.
			if (MusicPlayer.getPlayingId() != null) {
				out.writeInt(MusicPlayer.getVolume());
			} else {
				out.writeInt(savedVolume);
			}
			out.writeByte(languageIndex); 
			for (int i = 0; i < 9; i++) {
				out.writeByte(keyCodes[i]); 
			}
			out.writeByte(maxSkillIndex);
			byte[] data = bytes.toByteArray(); 
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length); 
			} else {
				re = rs.enumerateRecords(null, null, false); 
				rs.setRecord(re.nextRecordId(), data, 0, data.length); 
			}
			bytes.reset();
			bytes.close(); 
			out.close(); 
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}  
	}

	/**
	 * Restores settings from "dd2scores"; without a record it resets them and marks a first run so
	 * the splash leads to the language screen.
	 */
	private void loadScores() {
		try {
			RecordStore rs = RecordStore.openRecordStore("dd2scores", true); 
			RecordEnumeration re = rs.enumerateRecords(null, null, false); 
			if (rs.getNumRecords() != 0) {
				byte[] data = rs.getRecord(re.nextRecordId()); 
				ByteArrayInputStream bytes = new ByteArrayInputStream(data); 
				DataInputStream in = new DataInputStream(bytes); 
				highScore = in.readInt();
				gameSaved = in.readBoolean();
				vibrateOn = in.readBoolean();
				sfxOn = in.readBoolean();
				savedVolume = in.readInt();
				languageIndex = in.readByte(); 
				buildCredits();
				byte[] loadedKeyCodes = new byte[9]; 
				for (int i = 0; i < 9; i++) {
					loadedKeyCodes[i] = in.readByte(); 
				}
				// The loaded codes replace the whole binding array.
				keyCodes = loadedKeyCodes;
				maxSkillIndex = in.readByte();
				bytes.close(); 
				in.close(); 
			} else {
				highScore = 0;
				gameSaved = false;
				maxSkillIndex = 0;
				firstRun = true;
				languageIndex = 0;	
				menuCursor = 0;
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}

	/**
	 * Saves a running level or queued story, then always the settings.
	 */
	public final void release() {
		if ((level != null) || 
				(screen != null)) {
			saveGame();
		}
		saveScores();
	}

	/**
	 * Logical pixels to device pixels at three quarters: 170 becomes 127 and 200 becomes 150.
	 */
	public static int toDeviceX(int px) {
		return px * 750 / 1000;
	}

	/**
	 * Device pixels to logical pixels at 1.333: the 128 px view is 170 wide and the 132 px view
	 * 175 high.
	 */
	public static int toLogicalWidth(int w) {
		return w * 1333 / 1000;
	}

	/**
	 * Drops every image, prop, actor, item and the map of the level, resets the enemy sheet key
	 * and clears the key states. The player field keeps its reference so lives and score can be
	 * carried over.
	 */
	private void releaseLevel() {
		hudImage = null;
		helicopterDoorImage = null;
		crusherImage = null;
		heliImage1 = null;
		heliImage2 = null;
		smallPlatformImage = null;
		bigPlatformImage = null;
		smallPlatformFadeImage = null;
		bigPlatformFadeImage = null;
		animations = null;
		animX = null;
		animY = null;
		trainImage = null;
		overlayImage = null;
		enemyImage = null;
		sheetKey = -1;
		if (player != null) {
			player.release();
		}
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				actors[i].release();
				actors[i] = null;
			}
		}
		actorCount = 0;
		for (int i = 0; i < items.length; i++) {
			items[i] = null;
		}
		itemCount = 0;
		shadowImage = null;
		if (tileMap != null) {
			tileMap.release();
			tileMap = null;
		}
		level = null;
		if (animations != null) {
			for (int i = 0; i < animations.length; i++) {
				animations[i] = null;
			}
		}
		animations = null;
		animX = null;
		animY = null;
		AnimatedSprite.sheet = null;
		if (enemySprites != null) {
			enemySprites.image = null;
			enemySprites.release();
			enemySprites = null;
		}
		resetKeys();
	}

	/**
	 * Releases the level and loads the menu images that loadLevel dropped, then asks for a menu
	 * redraw.
	 */
	private void loadMenuImages() {
		redrawRequested = true;
		redrawDone = false;
		releaseLevel();
		try {
			if (fontDisabledImage == null) {
				fontDisabledImage = loadFont(10395293);
			}
			if (fontSelectedImage == null) {
				fontSelectedImage = Image.createImage("/font_blue.png");
			}
			if (logoImage == null) {
				logoImage = Image.createImage("/logo_menu.png");
			}
			if (volumeImage == null) {
				volumeImage = Image.createImage("/volume.png");
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clears key states on every pause change. Pausing stops and releases music, keeping its
	 * volume; resuming restarts only a tune started with slot -1.
	 */
	public final void setPaused(boolean flag) {
		super.setPaused(flag);
		resetKeys();
		if (flag) {
			if (musicOn) {
				if (MusicPlayer.getPlayingId() != null) {
					savedVolume = MusicPlayer.getVolume();
					MusicPlayer.stop();
				}
				MusicPlayer.releaseAll();
				return;
			}
		} else if (!flag) {
			if ((musicOn) && (pendingMusicSlot == -1)) {
				playMusic(pendingMusic, -1);
			}
		}
	}

	// each pack file starts with an entry count and a table of entry offsets
	private static void loadResourceOffsets(int nr) {
		try {
			EmptyHolder holder = new EmptyHolder();
			// The first read of a pack fills its offset table and later calls reuse it.
			if (resourceOffsets[nr] == null) {
				DataInputStream in = new DataInputStream(holder.getClass().getResourceAsStream(resourceFiles[nr]));
				int count = in.readInt();
				resourceOffsets[nr] = new int[count];
				// Stored values are relative to the end of the header, count * 4 + 4 bytes: with 3
				// entries the header is 16 bytes and stored values 0 and 100 become 16 and 116.
				int offset = (count << 2) + 4;
				for (int i = 0; i < count; i++) {
					int size = in.readInt();
					resourceOffsets[nr][i] = size + offset;
				}
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a whole pack entry as an in-memory stream. The garbage collection calls before and
	 * after the copy free memory around the large buffer.
	 */
	public static InputStream openResource(int dataIndex, int nr) {
		System.gc();
		loadResourceOffsets(nr);
		byte[] data = readResource(dataIndex, nr);
		ByteArrayInputStream input = new ByteArrayInputStream(data);
		System.gc();
		return input;
	}

	/**
	 * Copies the bytes of entry dataIndex, which runs up to the start of entry dataIndex + 1. Any
	 * exception is swallowed, and the caller then gets the one-byte placeholder or the buffer as
	 * far as it was filled.
	 */
	private static byte[] readResource(int dataIndex, int nr) {
		System.gc();
		loadResourceOffsets(nr);
		EmptyHolder holder = new EmptyHolder();
		byte[] data = new byte[1];
		try {
			System.gc();
			DataInputStream dis = new DataInputStream(holder.getClass().getResourceAsStream(resourceFiles[nr]));
			int size = resourceOffsets[nr][dataIndex + 1] - resourceOffsets[nr][dataIndex];
			int pos = resourceOffsets[nr][dataIndex];
			data = new byte[size];
			dis.skipBytes(pos);
			dis.readFully(data);
			dis.close();
			System.gc();
		} catch (Exception ex) {
		}
		return data;
	}

	/**
	 * Per-mille of the 128 px width: 500 is 64, the centre, and 970 is 124.
	 */
	public static int relativeX(int val) {
		return val * 128 / 1000;
	}

	/**
	 * Per-mille of screenHeight: 950 is 152 at height 160, the soft-key row.
	 */
	public static int relativeY(int val) {
		return screenHeight * val / 1000;
	}

	/**
	 * One-character label of a bindable key for the controls screen. "??" marks any other code,
	 * which the rebind step refuses.
	 */
	private static String keyName(int val) {
		switch (val) {
			case -4: return "%"; 
			case -3: return "$"; 
			case -2: return "<"; 
			case -1: return ";"; 
			case Canvas.KEY_POUND: return "#"; 
			case Canvas.KEY_STAR: return "*"; 
			case Canvas.KEY_NUM0: return "0"; 
			case Canvas.KEY_NUM1: return "1"; 
			case Canvas.KEY_NUM2: return "2"; 
			case Canvas.KEY_NUM3: return "3"; 
			case Canvas.KEY_NUM4: return "4"; 
			case Canvas.KEY_NUM5: return "5"; 
			case Canvas.KEY_NUM6: return "6"; 
			case Canvas.KEY_NUM7: return "7"; 
			case Canvas.KEY_NUM8: return "8"; 
			case Canvas.KEY_NUM9: return "9"; 
			default: return "??";
		}
	}

	/**
	 * Marks every slot released; press and release times and durations stay as they were.
	 */
	private static void resetKeys() {
		for (int i = 0; i < 9; i++) {
			keyPressed[i] = 0;
		}
	}
}
