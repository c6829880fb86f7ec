/*
 * Saves a note from a JSON string and returns the record it built. getHighLightDictionary reads
 * the marking fields from the nested "contentTxt" object and the color and note from the top
 * level. It stamps the current UTC time and keeps or creates a sync GUID. createOrUpdateNote then
 * checks the database for a marking with that GUID and either updates it or adds a new row. The
 * database and the current user id come from the CSA application instance and its session manager.
 */
package ca.dalviro.android.async;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.model.HighlightDictionary;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SaveNote {

	/**
	 * The top level needs "contentTxt", "color" and "note". contentTxt needs bookId, chapterId,
	 * chapter, CharIndexEnd, CharIndexStart, selectionInnerHtml, selectionOuterHtml, subSection1,
	 * type and content; a missing one throws. section, subSection2 and syncGuid are optional.
	 */
	public static HighlightDictionary getHighLightDictionary(boolean isOldVersion, String dataString, int bookID,
															 String chapterId) {

		JsonParser parser = new JsonParser();
		JsonObject data  = parser.parse(dataString).getAsJsonObject();

		JsonObject options = data.get("contentTxt").getAsJsonObject();

		HighlightDictionary updatedDictionary = new HighlightDictionary();
		SimpleDateFormat dateFormat =
				new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSS", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timeStamp = dateFormat.format(new Date());
		updatedDictionary.setTimestamp(timeStamp);
		// The saved row uses this bookId from the JSON, while the bookID argument is used only in
		// the existence check.
		updatedDictionary.setBookID(options.get("bookId").getAsInt());
		updatedDictionary.setChapterId(options.get("chapterId").getAsString());
		updatedDictionary.setChapter(options.get("chapter").getAsString());
		updatedDictionary.setIndexEnd(options.get("CharIndexEnd").getAsInt());
		updatedDictionary.setIndexStart(options.get("CharIndexStart").getAsInt());
		// A JSON null section is stored as null, unlike the subsections, which become "". When the
		// key is absent, section keeps the record's default.
		if (options.has("section"))
			updatedDictionary.setSection(options.get("section").isJsonNull() ? null : options.get("section").getAsString());
		updatedDictionary.setSelectionInnerHtml(options.get("selectionInnerHtml").getAsString());
		updatedDictionary.setSelectionOuterHtml(options.get("selectionOuterHtml").getAsString());
		updatedDictionary.setSubSection1(options.get("subSection1").isJsonNull() ? ""
				: options.get("subSection1").getAsString());
		// subSection2 may be absent, in which case it keeps the record's default; subSection1 must
		// be present.
		if (options.has("subSection2"))
			updatedDictionary.setSubSection2(options.get("subSection2").isJsonNull() ? ""
					: options.get("subSection2").getAsString());

		updatedDictionary.setType(options.get("type").getAsInt());
		updatedDictionary.setContent(options.get("content").getAsString());
		updatedDictionary.setColor(data.get("color").getAsString());
		updatedDictionary.setNote(data.get("note").getAsString());

		// The GUID is set before saving, because the existence check looks the note up by it. A
		// stored note keeps its own; a new one gets a new GUID.
		updatedDictionary.setSyncGuid(options.has("syncGuid") && !options.get("syncGuid").isJsonNull()
				? options.get("syncGuid").getAsString() : BooksOperations.generateSyncGuid());

		createOrUpdateNote(updatedDictionary, bookID, chapterId, isOldVersion);

		return updatedDictionary;
	}

	/**
	 * Writes through the database singleton taken from the CSA instance, under the user id from
	 * its session manager.
	 */
	private static void createOrUpdateNote(HighlightDictionary updatedDictionary, int bookID, String chapterId,
											  boolean isOldVersion) {
		// The lookup uses the session user id as well as the chapterId argument, the GUID and the
		// string "false".
		boolean ifMarkingExist =
				DatabaseHelper.getInstance(CSA.getInstance())
						.checkIfMarkingExists(bookID, CSA.getInstance().mSessionManager.getUserId(), chapterId, updatedDictionary.getSyncGuid(), "false");

		// An existing note is updated in place; otherwise a new row is added. In both cases the
		// old-version flag is passed as the string "true" or "false".
		if(ifMarkingExist) {
			DatabaseHelper.getInstance(CSA.getInstance()).updateNote(updatedDictionary.getBookID(),
					CSA.getInstance().mSessionManager.getUserId(),  updatedDictionary.getIndexEnd(),
					updatedDictionary.getIndexStart(), updatedDictionary.getType(),
					updatedDictionary.getSection(),  updatedDictionary.getChapter(),
					updatedDictionary.getSelectionOuterHtml(), updatedDictionary.getChapterId(),
					updatedDictionary.getSubSection1(), updatedDictionary.getSelectionInnerHtml(),
					updatedDictionary.getSubSection2(), updatedDictionary.getSyncGuid(),
					updatedDictionary.getTimestamp(), updatedDictionary.getContent(),
					updatedDictionary.getColor(), updatedDictionary.getNote(), String.valueOf(isOldVersion));
		} else {
			// A new row takes two arguments that updateNote lacks: the string "false" after the
			// timestamp and 0 after the content.
			DatabaseHelper.getInstance(CSA.getInstance()).addNote(updatedDictionary.getBookID(),
					CSA.getInstance().mSessionManager.getUserId(),  updatedDictionary.getIndexEnd(),
					updatedDictionary.getIndexStart(), updatedDictionary.getType(),
					updatedDictionary.getSection(),  updatedDictionary.getChapter(),
					updatedDictionary.getSelectionOuterHtml(), updatedDictionary.getChapterId(),
					updatedDictionary.getSubSection1(), updatedDictionary.getSelectionInnerHtml(),
					updatedDictionary.getSubSection2(), updatedDictionary.getSyncGuid(),
					updatedDictionary.getTimestamp(), "false", updatedDictionary.getContent(), 0,
					updatedDictionary.getColor(), updatedDictionary.getNote(), String.valueOf(isOldVersion));
		}


	}

}
