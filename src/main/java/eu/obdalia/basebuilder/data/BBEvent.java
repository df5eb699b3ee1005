/*
 * Represents one game event (an action code, who caused it, and the buildings, resources, mission
 * or text involved). It is created either by the constructors plus chained setters or by parsing a
 * JSON object with short keys. writeJsonStream writes the same keys back and leaves out optional
 * fields that are zero or null. Times are kept in milliseconds but written in seconds. The display
 * methods map the action code to an icon and a localized text, looking up building types and
 * resource titles through the GameRules and ResourceType singletons. Equality depends only on the
 * id.
 */
package eu.obdalia.basebuilder.data;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import eu.obdalia.basebuilder.BBApplication;
import eu.obdalia.basebuilder.R;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BBEvent {
	/**
	 * Action codes are written under the key "ac" and read back as plain ints, so renumbering one
	 * changes the meaning of events that were already written.
	 */
	public static final int BUILD = 1;
	public static final int CONNECT = 2;
	public static final int COLLECT = 10;
	public static final int STEAL = 11;
	public static final int WORK_DONE = 12;
	public static final int RESEARCH = 20;
	public static final int DEVELOP_SKILL = 21;
	public static final int ATTACK = 30;
	public static final int VP_FROM_TERRITORY = 50;
	public static final int MISSION_DONE = 51;
	public static final int TIME_SKIP = 100;
	public static final int CHAT = 200;
	public static final int GAME_STARTED = 40;
	public static final int GAME_ENDED = 41;
	public static final int PG_CREATED = 301;
	public static final int PG_USER_JOINED = 302;
	public static final int PG_USER_LEFT = 303;
	public static final int PG_REMOVED = 304;

	/**
	 * Sole identity used by equals and hashCode; events built with the (action, created)
	 * constructor get 0.
	 */
	int id;
	/** Time when the event was created. */
	long created;
	/** Which action happened */
	int action;
	/** The user that caused the event */
	int user;
	/** Username of the user that caused the event
	 * May be present to make it possible to quickly show who caused it when user data has not been retrieved */
	String userName;

	/**
	 * The other user involved; STEAL and ATTACK titles look up this user's name through
	 * DataManager. A value of 0 is not written.
	 */
	int affectedUserId;
	/**
	 * Meaning depends on the action: resource count for COLLECT and STEAL, a level that the title
	 * multiplies by ten for RESEARCH and DEVELOP_SKILL, and the argument of the TIME_SKIP text.
	 */
	int amount;
	int resourceType;

	/** Which building was involved */
	int building;
	/**
	 * Written only together with a nonzero building id; otherwise they read back as 0.
	 */
	int buildingX;
	int buildingY;
	int buildingType;
	/** Additional building */
	int building2;
	int building2X;
	int building2Y;
	int building2Type;

	/** Mission that has been completed */
	int mission;

	/** Textual message to show for this event */
	String text;

	/**
	 * Written only when positive; a missing "gi" key reads back as 0.
	 */
	int gameId;
	
	/**
	 * The user must not be null; created is set to the current time in milliseconds.
	 */
	public BBEvent(int id, GameUser user, int action) {
		this.id = id;
		this.user = user.id;
		this.action = action;
		this.created = System.currentTimeMillis();
	}

	public BBEvent(int id, int action) {
		this.id = id;
		this.action = action;
		this.created = System.currentTimeMillis();
	}

	/**
	 * For events whose time is already known. The id is 0, so any two such events are equal under
	 * equals.
	 */
	public BBEvent(int action, long created) {
		this.id = 0;
		this.action = action;
		this.created = created;
	}
	/**
	 * The reader must be positioned before an object; this consumes exactly that object. Unknown
	 * keys are skipped so that extra fields do not break parsing, and missing keys leave fields at
	 * 0 or null.
	 */
	public BBEvent(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("i")) {
				id = reader.nextInt();
			} else if (name.equals("c")) {
				// The stream stores seconds; for example, 90 becomes 90000 ms.
				created = reader.nextLong()*1000;
			} else if (name.equals("ac")) {
				action = reader.nextInt();
			} else if (name.equals("ui")) {
				user = reader.nextInt();	
			} else if (name.equals("uin")) {
				userName = reader.nextString();
			} else if (name.equals("ua")) {
				affectedUserId = reader.nextInt();
			} else if (name.equals("am")) {
				amount = reader.nextInt();
			} else if (name.equals("re")) {
				resourceType = reader.nextInt();
			} else if (name.equals("bi")) {
				building = reader.nextInt();
			} else if (name.equals("bx")) {
				buildingX = reader.nextInt();
			} else if (name.equals("by")) {
				buildingY = reader.nextInt();
			} else if (name.equals("bt")) {
				buildingType = reader.nextInt();
			} else if (name.equals("b2i")) {
				building2 = reader.nextInt();
			} else if (name.equals("b2x")) {
				building2X = reader.nextInt();
			} else if (name.equals("b2y")) {
				building2Y = reader.nextInt();
			} else if (name.equals("b2t")) {
				building2Type = reader.nextInt();
			} else if (name.equals("mi")) {
				mission = reader.nextInt();
			} else if (name.equals("te")) {
				text = reader.nextString();
			} else if (name.equals("gi")) {
				gameId = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * The keys "i", "c" and "ac" are required and throw JSONException when absent. All other keys
	 * fall back to 0 or null, as in the stream constructor.
	 */
	public BBEvent(JSONObject json) throws JSONException {
		id = json.getInt("i");
		created = json.getLong("c")*1000;
		action = json.getInt("ac");
		user = json.optInt("ui", 0);
		userName = json.optString("uin", null);
		affectedUserId = json.optInt("ua", 0);
		amount = json.optInt("am", 0);
		resourceType = json.optInt("re", 0);
		building = json.optInt("bi", 0);
		buildingX = json.optInt("bx", 0);
		buildingY = json.optInt("by", 0);
		buildingType = json.optInt("bt", 0);
		building2 = json.optInt("b2i", 0);
		building2X = json.optInt("b2x", 0);
		building2Y = json.optInt("b2y", 0);
		building2Type = json.optInt("b2t", 0);
		mission = json.optInt("mi", 0);
		text = json.optString("te", null);
		gameId = json.optInt("gi", 0);
	}

	/**
	 * Produces the keys that both constructors read. Dividing created by 1000 drops the
	 * milliseconds, so 90999 is written as 90 and reads back as 90000.
	 */
	public void writeJsonStream(JsonWriter writer) throws IOException {
		writer.beginObject();
		writer.name("i").value(id);
		writer.name("c").value(created/1000);
		writer.name("ac").value(action);
		writer.name("ui").value(user);
		if (userName != null)
			writer.name("uin").value(userName);
		if (affectedUserId != 0)
			writer.name("ua").value(affectedUserId);
		if (amount != 0)
			writer.name("am").value(amount);
		if (resourceType != 0)
			writer.name("re").value(resourceType);
		if (building != 0) {
			writer.name("bi").value(building);
			writer.name("bx").value(buildingX);
			writer.name("by").value(buildingY);
			writer.name("bt").value(buildingType);
		}
		if (building2 != 0) {
			writer.name("b2i").value(building2);
			writer.name("b2x").value(building2X);
			writer.name("b2y").value(building2Y);
			writer.name("b2t").value(building2Type);
		}
		if (mission > 0)
			writer.name("mi").value(mission);
		if (text != null)
			writer.name("te").value(text);
		if (gameId > 0)
			writer.name("gi").value(gameId);
		writer.endObject();
	}

	/**
	 * The array index is taken as the resource type, and the last positive entry wins. For
	 * example, {0,5,0,3} sets amount 3 and resourceType 3. If no entry is positive, both fields
	 * are left unchanged.
	 */
	public BBEvent setResources(int[] resources) {
		for (int i = 0; i < resources.length; i++)
			if (resources[i] > 0) {
				amount = resources[i];
				resourceType = i;
			}
		return this;
	}

	public BBEvent setAmount(int amount) {
		this.amount = amount;
		return this;
	}

	/**
	 * Copies id, type code and position. b.getType() must be non-null.
	 */
	public BBEvent setBuilding(Building b) {
		building = b.id;
		buildingType = b.getType().type;
		buildingX = b.x;
		buildingY = b.y;
		return this;
	}

	public BBEvent setBuilding2 (Building b) {
		building2 = b.id;
		building2Type = b.getType().type;
		building2X = b.x;
		building2Y = b.y;
		return this;
	}

	/**
	 * BUILD shows the icon of the stored building type. Research and skill share the knowledge
	 * icon, and pending-game codes, WORK_DONE, MISSION_DONE and unknown codes fall back to the
	 * unknown drawable.
	 */
	public int getImage() {
		switch (action) {
		case CONNECT:
			return R.drawable.action_connect;
		case BUILD:
			return GameRules.getInstance().getBuildingType(buildingType).getImage();
		case COLLECT:
			return R.drawable.action_collect;
		case STEAL:
			return R.drawable.action_steal;
		case ATTACK:
			return R.drawable.action_attack;
		case RESEARCH:
		case DEVELOP_SKILL:
			return ResourceType.getType(ResourceType.KNOWLEDGE).getImage();
		case VP_FROM_TERRITORY:
			return ResourceType.getType(ResourceType.VICTORY_POINT).getImage();
		case TIME_SKIP:
			return R.drawable.time_skip;
		case PG_CREATED:
		case PG_USER_JOINED:
		case PG_USER_LEFT:
		case PG_REMOVED:
			return R.drawable.unknown;
		case CHAT:
			return R.drawable.ic_chat_bubble;
		case GAME_STARTED:
			return R.drawable.event_game_started;
		case GAME_ENDED:
			return R.drawable.event_game_ended;
		default:
			return R.drawable.unknown;
		}
	}

	public CharSequence getSummary(Context context, Game game) {
		return appendSummaryText(context, new SpannableStringBuilder(), game);
	}

	/**
	 * The user prefix is chosen in this order: the stored userName, then the game's lookup, then
	 * DataManager. A user id of 0 or below gets no "name: " prefix. The same builder is returned
	 * so calls can be chained.
	 */
	public SpannableStringBuilder appendSummaryText(Context context, SpannableStringBuilder sb, Game game) {
		if (user > 0) {
			if (userName != null)
				sb.append(userName);
			else if (game != null)
				game.appendUsernameById(context, sb, user);
			else
				sb.append(DataManager.getInstance().getUsername(context, user));
			sb.append(": ");
		}
		appendTitle(sb);
		return sb;
	}

	/**
	 * Texts come from the application singleton rather than a passed Context, so this works
	 * without one. Codes without a case append "Unknown" followed by the raw code.
	 */
	public void appendTitle(SpannableStringBuilder sb) {
		BBApplication app = BBApplication.getInstance();

		switch (action) {
		case CONNECT:
			sb.append(app.getLocalizedString(R.string.eventBuiltRoad, GameRules.getInstance().getBuildingType(buildingType).getTitle(), GameRules.getInstance().getBuildingType(building2Type).getTitle()));
			break;
		case BUILD:
			sb.append(app.getLocalizedString(R.string.eventBuiltBuilding, GameRules.getInstance().getBuildingType(buildingType).getTitle()));
			break;
		case COLLECT:
			// Victory point collections hide the amount and use a text without a number.
			if (resourceType == ResourceType.VICTORY_POINT)
				sb.append(app.getLocalizedString(R.string.eventCollectedUnknownAmount, ResourceType.getType(resourceType).getTitle()));
			else
				sb.append(app.getLocalizedString(R.string.eventCollected, amount, ResourceType.getType(resourceType).getTitle()));
			break;
		case WORK_DONE:
			sb.append(app.getLocalizedString(R.string.eventWorkDone, GameRules.getInstance().getBuildingType(buildingType).getTitle()));
			break;
		case STEAL:
			sb.append(app.getLocalizedString(R.string.eventStole, amount, ResourceType.getTitle(resourceType), DataManager.getInstance().getUsername(BBApplication.getInstance(), affectedUserId)));
			break;
		case RESEARCH:
		case DEVELOP_SKILL:
			// The stored amount is scaled by ten for display; for example, amount 3 is shown as
			// 30.
			sb.append(app.getLocalizedString(R.string.eventDevelopedSkill, amount*10, ResourceType.getType(resourceType).getTitle()));
			break;
		case VP_FROM_TERRITORY:
			sb.append(app.getLocalizedString(R.string.eventVPFromTerritory, ResourceType.getType(resourceType).getTitle()));
			break;
		case MISSION_DONE:
			sb.append(app.getLocalizedString(R.string.eventMissionDone, ResourceType.getType(resourceType).getTitle()));
			break;
		case ATTACK:
			sb.append(app.getLocalizedString(R.string.eventAttack, GameRules.getInstance().getBuildingType(buildingType).getTitle(), DataManager.getInstance().getUsername(BBApplication.getInstance(), affectedUserId)));
			break;
		case PG_CREATED:
			sb.append(app.getLocalizedString(R.string.eventPendingGameCreated));
			break;
		case PG_USER_JOINED:
			sb.append(app.getLocalizedString(R.string.eventPendingGameJoined));
			break;
		case PG_USER_LEFT:
			sb.append(app.getLocalizedString(R.string.eventPendingGameLeft));
			break;
		case PG_REMOVED:
			sb.append(app.getLocalizedString(R.string.eventPendingGameRemoved));
			break;
		case TIME_SKIP:
			sb.append(app.getLocalizedString(R.string.eventTimeSkip, amount));
			break;
		case CHAT:
			sb.append(text != null ? text : "(Broken chat message)");
			break;
		case GAME_STARTED:
			sb.append(app.getLocalizedString(R.string.eventGameStarted));
			break;
		case GAME_ENDED:
			sb.append(app.getLocalizedString(R.string.eventGameEnded));
			break;
		default:
			sb.append("Unknown " + action);
		}
	}

	/** Formats the creation time; the date is included when it is older than twelve hours */
	public String getDescription() {
		// Events more than twelve hours old show the ISO date plus the 24-hour time; for example,
		// 13 hours ago gives date and time, while 2 hours ago gives only HH:MM. Formatting uses
		// the default time zone.
		if (created < System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS*12)
			return String.format("%1$tF %1$tR", new Date(created));
		else
			return String.format("%1$tR", new Date(created));
	}

	public BBEvent setText(String text) {
		this.text = text;
		return this;
	}


	/** Is this event caused by the specified user */
	public boolean byUser(GameUser user) {
		return this.user == user.id;
	}


	public BBEvent setAffectedUserId(int affectedUserId) {
		this.affectedUserId = affectedUserId;
		return this;
	}

	/**
	 * Passes no game, so the name comes from userName or DataManager.
	 */
	public CharSequence getNotificationTitle(Context context) {
		return appendSummaryText(context, new SpannableStringBuilder(), null);
	}

	/**
	 * The gameId parameter, not the field, decides the suffix. A nonzero id appends that game's
	 * name, and a CHAT event with 0 appends the public chat title.
	 */
	public CharSequence getNotificationText(int gameId) {
		SpannableStringBuilder text = new SpannableStringBuilder(getDescription());
		if (gameId != 0)
			text.append(" ").append(GameLite.getName(gameId));
		if (gameId == 0 && action == CHAT)
			text.append(" ").append(BBApplication.getInstance().getLocalizedString(R.string.chatPublicTitle));
		return text;
	}

	public long getCreated() {
		return created;
	}

	@Override
	public boolean equals(Object o) {
		// Two events with the same id are equal whatever their other fields. A non-BBEvent falls
		// back to Object identity.
		if (o instanceof BBEvent) {
			return this.id == ((BBEvent)o).id;
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Matches equals, which compares only id.
		return id;
	}

	/**
	 * Expects milliseconds, like the constructors. writeJsonStream will drop the sub-second part.
	 */
	public BBEvent setCreated(long created) {
		this.created = created;
		return this;
	}

	/**
	 * True only when the event carries a positive amount of the victory point resource.
	 */
	public boolean handleVP() {
		if (this.resourceType == ResourceType.VICTORY_POINT && this.amount > 0) {			
			return true;
		}
		return false;
	}

	public int getAction() {
		return action;
	}

	public int getUser() {
		return user;
	}

	public int getAmount() {
		return amount;
	}

	public int getMission() {
		return mission;
	}

	public BBEvent setMission(BBMission m) {
		this.mission = m.id;
		return this;
	}

	public int getGameId() {
		return gameId;
	}

}
