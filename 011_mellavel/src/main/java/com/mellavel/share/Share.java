package com.mellavel.share;

import com.elrador.configuration.UserSettings;
import com.elrador.file.RemoteFile;
import com.elrador.util.APIHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A share of a file as the server lists it in a file's "shares": {type:"user", email, name,
 * level, allow_share} or {type:"public", url, photo_url}. Kept serialized with the file.
 */
public abstract class Share implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Builds the shares of a file from the server's list. When the file belongs to someone else,
	 * whether this user may share it on is taken from this user's entry.
	 */
	public static List<Share> parseAndSetAcls(RemoteFile file, List<Map<String, Object>> serverShares) {
		List<Share> shares = new ArrayList<Share>();
		String me = UserSettings.getEmail();
		for (Map<String, Object> entry : serverShares) {
			String type = APIHelper.getValue(entry, "type", "");
			if ("public".equals(type)) {
				shares.add(new PublicShare(APIHelper.getValue(entry, "url", null),
						APIHelper.getValue(entry, "photo_url", null)));
			} else if ("user".equals(type)) {
				UserShare share = new UserShare(
						new User(APIHelper.getValue(entry, "email", ""),
								APIHelper.getValue(entry, "name", null)),
						APIHelper.getIntValue(entry, "level", 0),
						APIHelper.getBooleanValue(entry, "allow_share", false));
				shares.add(share);
				if (me != null && share.getUser().getEmail().equalsIgnoreCase(me)
						&& file.getOwner() != null && !file.getOwner().equalsIgnoreCase(me)) {
					file.setCanShare(share.getAllowShare());
				}
			}
		}
		return shares;
	}

	public static List<UserShare> getUserShares(List<Share> shares) {
		List<UserShare> result = new ArrayList<UserShare>();
		if (shares != null) {
			for (Share share : shares) {
				if (share instanceof UserShare) {
					result.add((UserShare) share);
				}
			}
		}
		return result;
	}

	/**
	 * @return the public share, or null when the file has none
	 */
	public static PublicShare getPublicShare(List<Share> shares) {
		if (shares != null) {
			for (Share share : shares) {
				if (share instanceof PublicShare) {
					return (PublicShare) share;
				}
			}
		}
		return null;
	}
}
