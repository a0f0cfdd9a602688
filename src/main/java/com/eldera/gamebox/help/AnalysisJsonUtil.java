/*
 * Static parsers that turn JSON response strings into model objects, plus a reader for text files
 * in the app's assets. The list parsers expect either a top-level array or an object wrapping an
 * array under "data" or "apps"; the detail parser reads a single object under "app". Every field
 * is read with getString, so one missing key throws JSONException. Each parser catches it, prints
 * it and returns null, which callers can tell apart from an empty result.
 */
package com.eldera.gamebox.help;

import android.content.Context;

import com.eldera.gamebox.model.GameModel;
import com.eldera.gamebox.model.SpecialModel;
import com.eldera.gamebox.model.Tag;
import com.eldera.gamebox.model.TypeModel;
import com.eldera.gamebox.model.VersionInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisJsonUtil {
	public static String httpUrl = "http://www.sample-host.example/az/api/";

	/**
	 * Keeps only entries whose parent_id string equals parent_id exactly; for entries with parent
	 * ids "3" and "7" and an argument of "3", the result holds one model. A missing key in any
	 * entry, even a filtered one, yields null rather than a partial list.
	 */
	public static List<TypeModel> analysisTypeList(String jsonString,
			String parent_id) {

		try {
			List<TypeModel> list = new ArrayList<TypeModel>();
			JSONArray jsonArray = new JSONArray(jsonString);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				String parentid = jsonObject.getString("parent_id");
				if (parentid.equals(parent_id)) {
					TypeModel model = new TypeModel();
					model.setId(jsonObject.getString("id"));
					model.setName(jsonObject.getString("name"));

					// On Android, getString turns numeric JSON values into their text form, so
					// order and app_total are stored as strings.
					model.setOrder(jsonObject.getString("order"));
					model.setParent_id(parentid);
					model.setApp_total(jsonObject.getString("app_total"));
					model.setCover(jsonObject.getString("cover"));
					list.add(model);
				}
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Expects a top-level array and maps app_id, title and image to the model's id, name and
	 * image.
	 */
	public static List<GameModel> analysisTjList(String jsonString) {

		try {
			List<GameModel> list = new ArrayList<GameModel>();
			JSONArray jsonArray = new JSONArray(jsonString);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				GameModel model = new GameModel();
				model.setId(jsonObject.getString("app_id"));
				model.setName(jsonObject.getString("title"));
				model.setImage(jsonObject.getString("image"));
				list.add(model);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Expects an object with the games under "data"; note the renamed keys: icon becomes the
	 * image, hits_all the download count, category_name the type and abstract the content.
	 */
	public static List<GameModel> analysisGameList(String jsonString) {

		try {
			List<GameModel> list = new ArrayList<GameModel>();
			JSONObject jsonObject1 = new JSONObject(jsonString);
			JSONArray apps_jsa = jsonObject1.getJSONArray("data");
			for (int i = 0; i < apps_jsa.length(); i++) {
				JSONObject jsonObject = apps_jsa.optJSONObject(i);
				GameModel model = new GameModel();
				model.setId(jsonObject.getString("id"));
				model.setCategory_id(jsonObject.getString("category_id"));
				model.setName(jsonObject.getString("name"));
				model.setImage(jsonObject.getString("icon"));
				model.setVersion(jsonObject.getString("version"));
				model.setSize(jsonObject.getString("size"));
				model.setScore(jsonObject.getString("score"));
				model.setDownloadUrl(jsonObject.getString("download"));
				model.setDownloadCpUrl(jsonObject.getString("cp_download"));
				model.setGoods(jsonObject.getString("goods"));
				model.setDownloadNum(jsonObject.getString("hits_all"));
				model.setType(jsonObject.getString("category_name"));
				model.setContent(jsonObject.getString("abstract"));
				list.add(model);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same mapping as analysisGameList, but the array is read from "apps" instead of "data".
	 */
	public static List<GameModel> analysisSpecialGameList(String jsonString) {

		try {
			List<GameModel> list = new ArrayList<GameModel>();
			JSONObject jsonObject1 = new JSONObject(jsonString);
			JSONArray apps_jsa = jsonObject1.getJSONArray("apps");
			for (int i = 0; i < apps_jsa.length(); i++) {
				JSONObject jsonObject = apps_jsa.optJSONObject(i);
				GameModel model = new GameModel();
				model.setId(jsonObject.getString("id"));
				model.setCategory_id(jsonObject.getString("category_id"));
				model.setName(jsonObject.getString("name"));
				model.setImage(jsonObject.getString("icon"));
				model.setVersion(jsonObject.getString("version"));
				model.setSize(jsonObject.getString("size"));
				model.setScore(jsonObject.getString("score"));
				model.setDownloadUrl(jsonObject.getString("download"));
				model.setDownloadCpUrl(jsonObject.getString("cp_download"));
				model.setGoods(jsonObject.getString("goods"));
				model.setDownloadNum(jsonObject.getString("hits_all"));
				model.setType(jsonObject.getString("category_name"));
				model.setContent(jsonObject.getString("abstract"));
				list.add(model);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses one game from the object under "app"; unlike the list parsers it also reads
	 * screenshots and tags, and takes the content from "content" rather than "abstract".
	 */
	public static GameModel analysisGameInfo(String jsonString) {

		try {
			JSONObject jsonObject1 = new JSONObject(jsonString);
			JSONObject jsonObject = jsonObject1.getJSONObject("app");
			GameModel model = new GameModel();
			model.setId(jsonObject.getString("id"));
			model.setCategory_id(jsonObject.getString("category_id"));
			model.setName(jsonObject.getString("name"));
			model.setImage(jsonObject.getString("icon"));
			model.setVersion(jsonObject.getString("version"));
			model.setSize(jsonObject.getString("size"));
			model.setScore(jsonObject.getString("score"));
			model.setDownloadUrl(jsonObject.getString("download"));
			model.setDownloadCpUrl(jsonObject.getString("cp_download"));
			model.setGoods(jsonObject.getString("goods"));
			model.setDownloadNum(jsonObject.getString("hits_all"));
			model.setType(jsonObject.getString("category_name"));
			JSONArray screenshots_jsa = jsonObject.getJSONArray("screenshots");
			// The array is sized to the JSON array, so an empty screenshots array gives a
			// zero-length array, not null.
			String[] screenshots = new String[screenshots_jsa.length()];
			for (int i = 0; i < screenshots_jsa.length(); i++) {
				screenshots[i] = screenshots_jsa.getString(i);
			}
			model.setScreenshots(screenshots);
			model.setContent(jsonObject.getString("content"));
			// Each tag must be an object with both id and name, or the whole game parse returns
			// null.
			JSONArray tags_jsa = jsonObject.getJSONArray("tags");
			List<Tag> tags = new ArrayList<Tag>();
			for (int i = 0; i < tags_jsa.length(); i++) {
				JSONObject tag_jso = tags_jsa.optJSONObject(i);
				Tag tag = new Tag();
				tag.setId(tag_jso.getString("id"));
				tag.setName(tag_jso.getString("name"));
				tags.add(tag);
			}
			model.setTags(tags);
			return model;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads topic entries from "data"; created_at is kept as the raw string from the response.
	 */
	public static List<SpecialModel> analysisSpecialList(String jsonString) {

		try {
			List<SpecialModel> list = new ArrayList<SpecialModel>();
			JSONObject jsonObject1 = new JSONObject(jsonString);
			JSONArray data = jsonObject1.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject jsonObject = data.optJSONObject(i);
				SpecialModel model = new SpecialModel();
				model.setId(jsonObject.getString("id"));
				model.setType(jsonObject.getString("type"));
				model.setName(jsonObject.getString("name"));
				model.setCover(jsonObject.getString("cover"));
				model.setContent(jsonObject.getString("content"));
				model.setCreated_at(jsonObject.getString("created_at"));
				model.setApp_total(jsonObject.getString("app_total"));
				list.add(model);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Takes an already parsed object; if any of version, description or url is missing, the partly
	 * filled model is dropped and null is returned.
	 */
	public static VersionInfo analysisUpdate(JSONObject object) {

		VersionInfo model = new VersionInfo();
		try {
			model.setVersion(object.getString("version"));
			model.setDescription(object.getString("description"));
			model.setUrl(object.getString("url"));
		} catch (JSONException e) {
			e.printStackTrace();
			model = null;
		}
		return model;
	}

	/**
	 * Joins lines without their line breaks, so a file of "a\nb" gives "ab". On any read failure
	 * it returns "" rather than null. The stream is closed on return.
	 */
	public static String getFromAssets(Context context, String fileName) {
		try (InputStreamReader inputReader = new InputStreamReader(context
				.getResources().getAssets().open(fileName))) {
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			String result = "";
			while ((line = bufReader.readLine()) != null)
				result += line;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

}
