package com.solbera.model.service;

import com.solbera.model.domain.Klip;
import com.solbera.model.domain.KlipComments;

import java.util.Map;

/**
 * Most mutating calls report success as a boolean. reportAbusiveKlip and deleteComment return
 * nothing, so a caller cannot see their failure through a return value. addComment returns a
 * String instead.
 */
public interface KlipService {

	/**
	 * @param klipId
	 *            - The Id of the klip that is to be deleted
	 * @return true if successful delete
	 */
	public abstract boolean deleteKlip(String klipId);

	/**
	 * @param klipId
	 *            - The id of the klip to be updated
	 * @param newComment
	 *            - The new comment for this klip
	 * @return Whether or not this update was successful
	 */
	public abstract boolean updateKlip(String klipId, String newComment);

	/**
	 * Reports the klip to klipz security for review
	 * 
	 * @param klipId
	 */
	public abstract void reportAbusiveKlip(String klipId);

	/**
	 * Reklips have their own delete and update calls, separate from deleteKlip and updateKlip. Use
	 * the pair that matches the item.
	 */
	public abstract boolean deleteReklip(String klipId);

	/**
	 * @param klipId
	 *            - The id of the klip being updated
	 * @param newComment
	 *            - The new comment for this reklip
	 * @return Whether or not this update was successful
	 */
	public abstract boolean updateReklip(String klipId, String newComment);

	/**
	 * The polling flag has no documented meaning here. Pass it explicitly when the choice matters
	 * rather than relying on the overload below.
	 */
	public abstract Klip getKlip(String klipId, boolean polling);

	public abstract Klip getKlip(String klipId);

	/**
	 * Get the klip on which this reklip is built on. This doesn't include
	 * details.
	 * 
	 * @param klipId
	 * @return
	 */
	public abstract Klip getReKlip(String klipId, boolean polling);

	/**
	 * Returns the klip a reklip was built on, not the reklip itself. Per the doc above, it comes
	 * without details.
	 */
	public abstract Klip getReKlip(String klipId);

	/**
	 * Get the comments for a klip
	 * 
	 * @param klipId
	 * @param start
	 * @param count
	 * @return
	 */
	public abstract KlipComments getKlipComments(String klipId, int start,
			int count);

	/**
	 * Add a comment to a klip
	 */
	public abstract String addComment(String klipId, String comment);

	/**
	 * Delete a comment for a klip
	 */
	public abstract void deleteComment(String klipId, String commentId);

	/**
	 * Share a file by KlipId with the mail and messaging gateway using the send
	 * mail api
	 * 
	 * @param klipId
	 *            - The id of the klip to be shared... This can be a video or
	 *            reklip
	 * @param messageText
	 *            - The text that may be included in the message
	 * @param shareList
	 *            - A map containing the ids of the recipients and whether or
	 *            not they are social network ids
	 * @return Whether or not sending the message was successful
	 */
	public abstract boolean share(String klipId, String messageText,
			Map<String, String> shareList);

	/**
	 * Reklip an existing klip with some text
	 * 
	 * @param klipId
	 *            - The id of the klip to be ReKlipped
	 * @param messageText
	 *            - The text that will be used to ReKlip this klip
	 */
	public abstract boolean reklip(String klipId, String messageText);

}
