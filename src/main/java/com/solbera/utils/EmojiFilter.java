/*
 * Strips emoji from text. filter walks the string one code point at a time and looks each code
 * point up, together with the code point after it, in the sorted EMOJI_SET table through
 * lookupSequence. It drops whatever matches and copies everything else back unchanged, surrogate
 * pairs included. A table row describes either a single-code-point emoji or a two-code-point
 * sequence, and the stateful SequenceComparator lets one binary search report both an exact pair
 * hit and a hit on the first code point alone. Four code points can be replaced by localized text
 * instead of dropped, but only after initOneTapCommentMap has filled the two static maps from a
 * Context. When such a replacement happens, the matching OneTapCommentId is also recorded on the
 * comment object passed in.
 */
package com.solbera.utils;

import android.content.Context;

import com.solbera.R;
import com.solbera.model.domain.KlipComment;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Emoji filter that removes emojis from a string, replacing the one tap comment emojis
 * with their equivalent strings
 *
 */
public class EmojiFilter {
	
	/**
	 * Maps each replaceable code point to its localized text. Only initOneTapCommentMap fills it,
	 * and only when given a non-null Context. filter and getOneTapComment read it and treat an
	 * empty map as meaning there are no replacements, so those emoji are then simply dropped.
	 */
	private static HashMap<Integer,String> ONE_TAP_COMMENT_STRINGS = new HashMap<Integer,String>();
    /**
     * Maps the same four code points to their OneTapCommentId. initOneTapCommentMap fills it even
     * when the Context is null, so any key held by ONE_TAP_COMMENT_STRINGS is also held here, but
     * not the other way round.
     */
    private static HashMap<Integer,OneTapCommentId> ONE_TAP_COMMENT_IDS_MAP = new HashMap<Integer,OneTapCommentId>();

    /**
     * Identifies which replaceable emoji was found. NONE is what getOneTapCommentId returns for
     * any code point outside ONE_TAP_COMMENT_IDS_MAP, or before that map is filled.
     */
    public enum OneTapCommentId {
        NONE,
        SMILE,
        LAUGH,
        FROWN,
        SURPRISE
    }
	
	/* 
	 * EMOJI_SET contains the emoji code point values supported by Klip
	 * The array is sorted in ascending order of the unique codepoint value within each row
	 * The first element of each array item is used in a binary search to quickly match the given code point
	 * The second element represents the valid code point for continuation of a two code point emoji,
	 * i.e. if the first code point of an emoji matches, and it is followed by the continuation code point;
	 * then that combination of code points matches
	 * The third element is the number of code points making up the emoji (1 or 2)
	 */
	private static int[][] EMOJI_SET = {
		{0x23, 0x20E3, 2}, {0x30, 0x20E3, 2}, {0x31, 0x20E3, 2}, {0x32, 0x20E3, 2}, {0x33, 0x20E3, 2},
		{0x34, 0x20E3, 2}, {0x35, 0x20E3, 2}, {0x36, 0x20E3, 2}, {0x37, 0x20E3, 2}, {0x38, 0x20E3, 2},
		{0x39, 0x20E3, 2}, {0x2002, Character.MIN_CODE_POINT, 1}, {0x2003, Character.MIN_CODE_POINT, 1}, 
		{0x2005, Character.MIN_CODE_POINT, 1}, {0x203C, Character.MIN_CODE_POINT, 1}, {0x2049, Character.MIN_CODE_POINT, 1},
		{0x2139, Character.MIN_CODE_POINT, 1}, {0x2194, Character.MIN_CODE_POINT, 1}, {0x2195, Character.MIN_CODE_POINT, 1}, 
		{0x2196, Character.MIN_CODE_POINT, 1}, {0x2197, Character.MIN_CODE_POINT, 1}, {0x2198, Character.MIN_CODE_POINT, 1}, 
		{0x2199, Character.MIN_CODE_POINT, 1}, {0x21A9, Character.MIN_CODE_POINT, 1}, {0x21AA, Character.MIN_CODE_POINT, 1}, 
		{0x231A, Character.MIN_CODE_POINT, 1}, {0x231B, Character.MIN_CODE_POINT, 1}, {0x23E9, Character.MIN_CODE_POINT, 1}, 
		{0x23EA, Character.MIN_CODE_POINT, 1}, {0x23EB, Character.MIN_CODE_POINT, 1}, {0x23EC, Character.MIN_CODE_POINT, 1}, 
		{0x23F0, Character.MIN_CODE_POINT, 1}, {0x23F3, Character.MIN_CODE_POINT, 1}, {0x24C2, Character.MIN_CODE_POINT, 1}, 
		{0x25AA, Character.MIN_CODE_POINT, 1}, {0x25AB, Character.MIN_CODE_POINT, 1}, {0x25B6, Character.MIN_CODE_POINT, 1}, 
		{0x25C0, Character.MIN_CODE_POINT, 1}, {0x25FB, Character.MIN_CODE_POINT, 1}, {0x25FC, Character.MIN_CODE_POINT, 1}, 
		{0x25FD, Character.MIN_CODE_POINT, 1}, {0x25FE, Character.MIN_CODE_POINT, 1}, {0x2600, Character.MIN_CODE_POINT, 1}, 
		{0x2601, Character.MIN_CODE_POINT, 1}, {0x260E, Character.MIN_CODE_POINT, 1}, {0x2611, Character.MIN_CODE_POINT, 1}, 
		{0x2614, Character.MIN_CODE_POINT, 1}, {0x2615, Character.MIN_CODE_POINT, 1}, {0x261D, Character.MIN_CODE_POINT, 1}, 
		{0x263A, Character.MIN_CODE_POINT, 1}, {0x2648, Character.MIN_CODE_POINT, 1}, {0x2649, Character.MIN_CODE_POINT, 1}, 
		{0x264A, Character.MIN_CODE_POINT, 1}, {0x264B, Character.MIN_CODE_POINT, 1}, {0x264C, Character.MIN_CODE_POINT, 1}, 
		{0x264D, Character.MIN_CODE_POINT, 1}, {0x264E, Character.MIN_CODE_POINT, 1}, {0x264F, Character.MIN_CODE_POINT, 1}, 
		{0x2650, Character.MIN_CODE_POINT, 1}, {0x2651, Character.MIN_CODE_POINT, 1}, {0x2652, Character.MIN_CODE_POINT, 1}, 
		{0x2653, Character.MIN_CODE_POINT, 1}, {0x2660, Character.MIN_CODE_POINT, 1}, {0x2663, Character.MIN_CODE_POINT, 1}, 
		{0x2665, Character.MIN_CODE_POINT, 1}, {0x2666, Character.MIN_CODE_POINT, 1}, {0x2668, Character.MIN_CODE_POINT, 1}, 
		{0x267B, Character.MIN_CODE_POINT, 1}, {0x267F, Character.MIN_CODE_POINT, 1}, {0x2693, Character.MIN_CODE_POINT, 1}, 
		{0x26A0, Character.MIN_CODE_POINT, 1}, {0x26A1, Character.MIN_CODE_POINT, 1}, {0x26AA, Character.MIN_CODE_POINT, 1}, 
		{0x26AB, Character.MIN_CODE_POINT, 1}, {0x26BD, Character.MIN_CODE_POINT, 1}, {0x26BE, Character.MIN_CODE_POINT, 1}, 
		{0x26C4, Character.MIN_CODE_POINT, 1}, {0x26C5, Character.MIN_CODE_POINT, 1}, {0x26CE, Character.MIN_CODE_POINT, 1}, 
		{0x26D4, Character.MIN_CODE_POINT, 1}, {0x26EA, Character.MIN_CODE_POINT, 1}, {0x26F2, Character.MIN_CODE_POINT, 1}, 
		{0x26F3, Character.MIN_CODE_POINT, 1}, {0x26F5, Character.MIN_CODE_POINT, 1}, {0x26FA, Character.MIN_CODE_POINT, 1}, 
		{0x26FD, Character.MIN_CODE_POINT, 1}, {0x2702, Character.MIN_CODE_POINT, 1}, {0x2705, Character.MIN_CODE_POINT, 1}, 
		{0x2708, Character.MIN_CODE_POINT, 1}, {0x2709, Character.MIN_CODE_POINT, 1}, {0x270A, Character.MIN_CODE_POINT, 1}, 
		{0x270B, Character.MIN_CODE_POINT, 1}, {0x270C, Character.MIN_CODE_POINT, 1}, {0x270F, Character.MIN_CODE_POINT, 1}, 
		{0x2712, Character.MIN_CODE_POINT, 1}, {0x2714, Character.MIN_CODE_POINT, 1}, {0x2716, Character.MIN_CODE_POINT, 1}, 
		{0x2728, Character.MIN_CODE_POINT, 1}, {0x2733, Character.MIN_CODE_POINT, 1}, {0x2734, Character.MIN_CODE_POINT, 1}, 
		{0x2744, Character.MIN_CODE_POINT, 1}, {0x2747, Character.MIN_CODE_POINT, 1}, {0x274C, Character.MIN_CODE_POINT, 1}, 
		{0x274E, Character.MIN_CODE_POINT, 1}, {0x2753, Character.MIN_CODE_POINT, 1}, {0x2754, Character.MIN_CODE_POINT, 1}, 
		{0x2755, Character.MIN_CODE_POINT, 1}, {0x2757, Character.MIN_CODE_POINT, 1}, {0x2764, Character.MIN_CODE_POINT, 1}, 
		{0x2795, Character.MIN_CODE_POINT, 1}, {0x2796, Character.MIN_CODE_POINT, 1}, {0x2797, Character.MIN_CODE_POINT, 1}, 
		{0x27A1, Character.MIN_CODE_POINT, 1}, {0x27B0, Character.MIN_CODE_POINT, 1}, {0x2934, Character.MIN_CODE_POINT, 1}, 
		{0x2935, Character.MIN_CODE_POINT, 1}, {0x2B05, Character.MIN_CODE_POINT, 1}, {0x2B06, Character.MIN_CODE_POINT, 1}, 
		{0x2B07, Character.MIN_CODE_POINT, 1}, {0x2B1B, Character.MIN_CODE_POINT, 1}, {0x2B1C, Character.MIN_CODE_POINT, 1}, 
		{0x2B50, Character.MIN_CODE_POINT, 1}, {0x2B55, Character.MIN_CODE_POINT, 1}, {0x3030, Character.MIN_CODE_POINT, 1}, 
		{0x303D, Character.MIN_CODE_POINT, 1}, {0x3297, Character.MIN_CODE_POINT, 1}, {0x3299, Character.MIN_CODE_POINT, 1}, 
		{0x1F004, Character.MIN_CODE_POINT, 1}, {0x1F0CF, Character.MIN_CODE_POINT, 1}, {0x1F170, Character.MIN_CODE_POINT, 1}, 
		{0x1F171, Character.MIN_CODE_POINT, 1}, {0x1F17E, Character.MIN_CODE_POINT, 1}, {0x1F17F, Character.MIN_CODE_POINT, 1}, {0x1F18E, Character.MIN_CODE_POINT, 1}, 
		{0x1F191, Character.MIN_CODE_POINT, 1}, {0x1F192, Character.MIN_CODE_POINT, 1}, {0x1F193, Character.MIN_CODE_POINT, 1}, 
		{0x1F194, Character.MIN_CODE_POINT, 1}, {0x1F195, Character.MIN_CODE_POINT, 1}, {0x1F196, Character.MIN_CODE_POINT, 1}, 
		{0x1F197, Character.MIN_CODE_POINT, 1}, {0x1F198, Character.MIN_CODE_POINT, 1}, {0x1F199, Character.MIN_CODE_POINT, 1}, 
		{0x1F19A, Character.MIN_CODE_POINT, 1}, {0x1F1E8, 0x1F1F3, 2}, {0x1F1E9, 0x1F1EA, 2}, {0x1F1EA, 0x1F1F8, 2}, 
		{0x1F1EB, 0x1F1F7, 2}, {0x1F1EC, 0x1F1E7, 2}, {0x1F1EE, 0x1F1F9, 2}, {0x1F1EF, 0x1F1F5, 2}, {0x1F1F0, 0x1F1F7, 2}, 
		{0x1F1F7, 0x1F1FA, 2}, {0x1F1FA, 0x1F1F8, 2}, {0x1F201, Character.MIN_CODE_POINT, 1}, {0x1F202, Character.MIN_CODE_POINT, 1}, 
		{0x1F21A, Character.MIN_CODE_POINT, 1}, {0x1F22F, Character.MIN_CODE_POINT, 1}, {0x1F232, Character.MIN_CODE_POINT, 1}, 
		{0x1F233, Character.MIN_CODE_POINT, 1}, {0x1F234, Character.MIN_CODE_POINT, 1}, {0x1F235, Character.MIN_CODE_POINT, 1}, 
		{0x1F236, Character.MIN_CODE_POINT, 1}, {0x1F237, Character.MIN_CODE_POINT, 1}, {0x1F238, Character.MIN_CODE_POINT, 1}, 
		{0x1F239, Character.MIN_CODE_POINT, 1}, {0x1F23A, Character.MIN_CODE_POINT, 1}, {0x1F250, Character.MIN_CODE_POINT, 1}, 
		{0x1F251, Character.MIN_CODE_POINT, 1}, {0x1F300, Character.MIN_CODE_POINT, 1}, {0x1F301, Character.MIN_CODE_POINT, 1}, 
		{0x1F302, Character.MIN_CODE_POINT, 1}, {0x1F303, Character.MIN_CODE_POINT, 1}, {0x1F304, Character.MIN_CODE_POINT, 1}, 
		{0x1F305, Character.MIN_CODE_POINT, 1}, {0x1F306, Character.MIN_CODE_POINT, 1}, {0x1F307, Character.MIN_CODE_POINT, 1}, 
		{0x1F308, Character.MIN_CODE_POINT, 1}, {0x1F309, Character.MIN_CODE_POINT, 1}, {0x1F30A, Character.MIN_CODE_POINT, 1}, 
		{0x1F30B, Character.MIN_CODE_POINT, 1}, {0x1F30C, Character.MIN_CODE_POINT, 1}, {0x1F30F, Character.MIN_CODE_POINT, 1}, 
		{0x1F311, Character.MIN_CODE_POINT, 1}, {0x1F313, Character.MIN_CODE_POINT, 1}, {0x1F314, Character.MIN_CODE_POINT, 1}, 
		{0x1F315, Character.MIN_CODE_POINT, 1}, {0x1F319, Character.MIN_CODE_POINT, 1}, {0x1F31B, Character.MIN_CODE_POINT, 1}, 
		{0x1F31F, Character.MIN_CODE_POINT, 1}, {0x1F320, Character.MIN_CODE_POINT, 1}, {0x1F330, Character.MIN_CODE_POINT, 1}, 
		{0x1F331, Character.MIN_CODE_POINT, 1}, {0x1F334, Character.MIN_CODE_POINT, 1}, {0x1F335, Character.MIN_CODE_POINT, 1}, 
		{0x1F337, Character.MIN_CODE_POINT, 1}, {0x1F338, Character.MIN_CODE_POINT, 1}, {0x1F339, Character.MIN_CODE_POINT, 1}, 
		{0x1F33A, Character.MIN_CODE_POINT, 1}, {0x1F33B, Character.MIN_CODE_POINT, 1}, {0x1F33C, Character.MIN_CODE_POINT, 1}, 
		{0x1F33D, Character.MIN_CODE_POINT, 1}, {0x1F33E, Character.MIN_CODE_POINT, 1}, {0x1F33F, Character.MIN_CODE_POINT, 1}, 
		{0x1F340, Character.MIN_CODE_POINT, 1}, {0x1F341, Character.MIN_CODE_POINT, 1}, {0x1F342, Character.MIN_CODE_POINT, 1}, 
		{0x1F343, Character.MIN_CODE_POINT, 1}, {0x1F344, Character.MIN_CODE_POINT, 1}, {0x1F345, Character.MIN_CODE_POINT, 1}, 
		{0x1F346, Character.MIN_CODE_POINT, 1}, {0x1F347, Character.MIN_CODE_POINT, 1}, {0x1F348, Character.MIN_CODE_POINT, 1}, 
		{0x1F349, Character.MIN_CODE_POINT, 1}, {0x1F34A, Character.MIN_CODE_POINT, 1}, {0x1F34C, Character.MIN_CODE_POINT, 1}, 
		{0x1F34D, Character.MIN_CODE_POINT, 1}, {0x1F34E, Character.MIN_CODE_POINT, 1}, {0x1F34F, Character.MIN_CODE_POINT, 1}, 
		{0x1F351, Character.MIN_CODE_POINT, 1}, {0x1F352, Character.MIN_CODE_POINT, 1}, 
		{0x1F353, Character.MIN_CODE_POINT, 1}, {0x1F354, Character.MIN_CODE_POINT, 1}, {0x1F355, Character.MIN_CODE_POINT, 1}, 
		{0x1F356, Character.MIN_CODE_POINT, 1}, {0x1F357, Character.MIN_CODE_POINT, 1}, {0x1F358, Character.MIN_CODE_POINT, 1}, 
		{0x1F359, Character.MIN_CODE_POINT, 1}, {0x1F35A, Character.MIN_CODE_POINT, 1}, {0x1F35B, Character.MIN_CODE_POINT, 1}, 
		{0x1F35C, Character.MIN_CODE_POINT, 1}, {0x1F35D, Character.MIN_CODE_POINT, 1}, {0x1F35E, Character.MIN_CODE_POINT, 1}, 
		{0x1F35F, Character.MIN_CODE_POINT, 1}, {0x1F360, Character.MIN_CODE_POINT, 1}, {0x1F361, Character.MIN_CODE_POINT, 1}, 
		{0x1F362, Character.MIN_CODE_POINT, 1}, {0x1F363, Character.MIN_CODE_POINT, 1}, {0x1F364, Character.MIN_CODE_POINT, 1}, 
		{0x1F365, Character.MIN_CODE_POINT, 1}, {0x1F366, Character.MIN_CODE_POINT, 1}, {0x1F367, Character.MIN_CODE_POINT, 1}, 
		{0x1F368, Character.MIN_CODE_POINT, 1}, {0x1F369, Character.MIN_CODE_POINT, 1}, {0x1F36A, Character.MIN_CODE_POINT, 1}, 
		{0x1F36B, Character.MIN_CODE_POINT, 1}, {0x1F36C, Character.MIN_CODE_POINT, 1}, {0x1F36D, Character.MIN_CODE_POINT, 1}, 
		{0x1F36E, Character.MIN_CODE_POINT, 1}, {0x1F36F, Character.MIN_CODE_POINT, 1}, {0x1F370, Character.MIN_CODE_POINT, 1}, 
		{0x1F371, Character.MIN_CODE_POINT, 1}, {0x1F372, Character.MIN_CODE_POINT, 1}, {0x1F373, Character.MIN_CODE_POINT, 1}, 
		{0x1F374, Character.MIN_CODE_POINT, 1}, {0x1F375, Character.MIN_CODE_POINT, 1}, {0x1F376, Character.MIN_CODE_POINT, 1}, 
		{0x1F377, Character.MIN_CODE_POINT, 1}, {0x1F378, Character.MIN_CODE_POINT, 1}, {0x1F379, Character.MIN_CODE_POINT, 1}, 
		{0x1F37A, Character.MIN_CODE_POINT, 1}, {0x1F37B, Character.MIN_CODE_POINT, 1}, {0x1F380, Character.MIN_CODE_POINT, 1}, 
		{0x1F381, Character.MIN_CODE_POINT, 1}, {0x1F382, Character.MIN_CODE_POINT, 1}, {0x1F383, Character.MIN_CODE_POINT, 1}, 
		{0x1F384, Character.MIN_CODE_POINT, 1}, {0x1F385, Character.MIN_CODE_POINT, 1}, {0x1F386, Character.MIN_CODE_POINT, 1}, 
		{0x1F387, Character.MIN_CODE_POINT, 1}, {0x1F388, Character.MIN_CODE_POINT, 1}, {0x1F389, Character.MIN_CODE_POINT, 1}, 
		{0x1F38A, Character.MIN_CODE_POINT, 1}, {0x1F38B, Character.MIN_CODE_POINT, 1}, {0x1F38C, Character.MIN_CODE_POINT, 1}, 
		{0x1F38D, Character.MIN_CODE_POINT, 1}, {0x1F38E, Character.MIN_CODE_POINT, 1}, {0x1F38F, Character.MIN_CODE_POINT, 1}, 
		{0x1F390, Character.MIN_CODE_POINT, 1}, {0x1F391, Character.MIN_CODE_POINT, 1}, {0x1F392, Character.MIN_CODE_POINT, 1}, 
		{0x1F393, Character.MIN_CODE_POINT, 1}, {0x1F3A0, Character.MIN_CODE_POINT, 1}, {0x1F3A1, Character.MIN_CODE_POINT, 1}, 
		{0x1F3A2, Character.MIN_CODE_POINT, 1}, {0x1F3A3, Character.MIN_CODE_POINT, 1}, {0x1F3A4, Character.MIN_CODE_POINT, 1}, 
		{0x1F3A5, Character.MIN_CODE_POINT, 1}, {0x1F3A6, Character.MIN_CODE_POINT, 1}, {0x1F3A7, Character.MIN_CODE_POINT, 1}, 
		{0x1F3A8, Character.MIN_CODE_POINT, 1}, {0x1F3A9, Character.MIN_CODE_POINT, 1}, {0x1F3AA, Character.MIN_CODE_POINT, 1}, 
		{0x1F3AB, Character.MIN_CODE_POINT, 1}, {0x1F3AC, Character.MIN_CODE_POINT, 1}, {0x1F3AD, Character.MIN_CODE_POINT, 1}, 
		{0x1F3AE, Character.MIN_CODE_POINT, 1}, {0x1F3AF, Character.MIN_CODE_POINT, 1}, {0x1F3B0, Character.MIN_CODE_POINT, 1}, 
		{0x1F3B1, Character.MIN_CODE_POINT, 1}, {0x1F3B2, Character.MIN_CODE_POINT, 1}, {0x1F3B3, Character.MIN_CODE_POINT, 1}, 
		{0x1F3B4, Character.MIN_CODE_POINT, 1}, {0x1F3B5, Character.MIN_CODE_POINT, 1}, {0x1F3B6, Character.MIN_CODE_POINT, 1}, 
		{0x1F3B7, Character.MIN_CODE_POINT, 1}, {0x1F3B8, Character.MIN_CODE_POINT, 1}, {0x1F3B9, Character.MIN_CODE_POINT, 1}, 
		{0x1F3BA, Character.MIN_CODE_POINT, 1}, {0x1F3BB, Character.MIN_CODE_POINT, 1}, {0x1F3BC, Character.MIN_CODE_POINT, 1}, 
		{0x1F3BD, Character.MIN_CODE_POINT, 1}, {0x1F3BE, Character.MIN_CODE_POINT, 1}, {0x1F3BF, Character.MIN_CODE_POINT, 1}, 
		{0x1F3C0, Character.MIN_CODE_POINT, 1}, {0x1F3C1, Character.MIN_CODE_POINT, 1}, {0x1F3C2, Character.MIN_CODE_POINT, 1}, 
		{0x1F3C3, Character.MIN_CODE_POINT, 1}, {0x1F3C4, Character.MIN_CODE_POINT, 1}, {0x1F3C6, Character.MIN_CODE_POINT, 1}, 
		{0x1F3C8, Character.MIN_CODE_POINT, 1}, {0x1F3CA, Character.MIN_CODE_POINT, 1}, {0x1F3E0, Character.MIN_CODE_POINT, 1}, 
		{0x1F3E1, Character.MIN_CODE_POINT, 1}, {0x1F3E2, Character.MIN_CODE_POINT, 1}, {0x1F3E3, Character.MIN_CODE_POINT, 1}, 
		{0x1F3E5, Character.MIN_CODE_POINT, 1}, {0x1F3E6, Character.MIN_CODE_POINT, 1}, {0x1F3E7, Character.MIN_CODE_POINT, 1}, 
		{0x1F3E8, Character.MIN_CODE_POINT, 1}, {0x1F3E9, Character.MIN_CODE_POINT, 1}, {0x1F3EA, Character.MIN_CODE_POINT, 1}, 
		{0x1F3EB, Character.MIN_CODE_POINT, 1}, {0x1F3EC, Character.MIN_CODE_POINT, 1}, {0x1F3ED, Character.MIN_CODE_POINT, 1}, 
		{0x1F3EE, Character.MIN_CODE_POINT, 1}, {0x1F3EF, Character.MIN_CODE_POINT, 1}, {0x1F3F0, Character.MIN_CODE_POINT, 1}, 
		{0x1F40C, Character.MIN_CODE_POINT, 1}, {0x1F40D, Character.MIN_CODE_POINT, 1}, {0x1F40E, Character.MIN_CODE_POINT, 1}, 
		{0x1F411, Character.MIN_CODE_POINT, 1}, {0x1F412, Character.MIN_CODE_POINT, 1}, {0x1F414, Character.MIN_CODE_POINT, 1}, 
		{0x1F417, Character.MIN_CODE_POINT, 1}, {0x1F418, Character.MIN_CODE_POINT, 1}, {0x1F419, Character.MIN_CODE_POINT, 1}, 
		{0x1F41A, Character.MIN_CODE_POINT, 1}, {0x1F41B, Character.MIN_CODE_POINT, 1}, {0x1F41C, Character.MIN_CODE_POINT, 1}, 
		{0x1F41D, Character.MIN_CODE_POINT, 1}, {0x1F41E, Character.MIN_CODE_POINT, 1}, {0x1F41F, Character.MIN_CODE_POINT, 1}, 
		{0x1F420, Character.MIN_CODE_POINT, 1}, {0x1F421, Character.MIN_CODE_POINT, 1}, {0x1F422, Character.MIN_CODE_POINT, 1}, 
		{0x1F423, Character.MIN_CODE_POINT, 1}, {0x1F424, Character.MIN_CODE_POINT, 1}, {0x1F425, Character.MIN_CODE_POINT, 1}, 
		{0x1F426, Character.MIN_CODE_POINT, 1}, {0x1F427, Character.MIN_CODE_POINT, 1}, {0x1F428, Character.MIN_CODE_POINT, 1}, 
		{0x1F429, Character.MIN_CODE_POINT, 1}, {0x1F42B, Character.MIN_CODE_POINT, 1}, 
		{0x1F42C, Character.MIN_CODE_POINT, 1}, {0x1F42D, Character.MIN_CODE_POINT, 1}, {0x1F42E, Character.MIN_CODE_POINT, 1}, 
		{0x1F42F, Character.MIN_CODE_POINT, 1}, {0x1F430, Character.MIN_CODE_POINT, 1}, {0x1F431, Character.MIN_CODE_POINT, 1}, 
		{0x1F432, Character.MIN_CODE_POINT, 1}, {0x1F433, Character.MIN_CODE_POINT, 1}, {0x1F434, Character.MIN_CODE_POINT, 1}, 
		{0x1F435, Character.MIN_CODE_POINT, 1}, {0x1F436, Character.MIN_CODE_POINT, 1}, {0x1F437, Character.MIN_CODE_POINT, 1}, 
		{0x1F438, Character.MIN_CODE_POINT, 1}, {0x1F439, Character.MIN_CODE_POINT, 1}, {0x1F43A, Character.MIN_CODE_POINT, 1}, 
		{0x1F43B, Character.MIN_CODE_POINT, 1}, {0x1F43C, Character.MIN_CODE_POINT, 1}, {0x1F43D, Character.MIN_CODE_POINT, 1}, 
		{0x1F43E, Character.MIN_CODE_POINT, 1}, {0x1F440, Character.MIN_CODE_POINT, 1}, {0x1F442, Character.MIN_CODE_POINT, 1}, 
		{0x1F443, Character.MIN_CODE_POINT, 1}, {0x1F444, Character.MIN_CODE_POINT, 1}, {0x1F445, Character.MIN_CODE_POINT, 1}, 
		{0x1F446, Character.MIN_CODE_POINT, 1}, {0x1F447, Character.MIN_CODE_POINT, 1}, {0x1F448, Character.MIN_CODE_POINT, 1}, 
		{0x1F449, Character.MIN_CODE_POINT, 1}, {0x1F44A, Character.MIN_CODE_POINT, 1}, {0x1F44B, Character.MIN_CODE_POINT, 1}, 
		{0x1F44C, Character.MIN_CODE_POINT, 1}, {0x1F44D, Character.MIN_CODE_POINT, 1}, {0x1F44E, Character.MIN_CODE_POINT, 1}, 
		{0x1F44F, Character.MIN_CODE_POINT, 1}, {0x1F450, Character.MIN_CODE_POINT, 1}, {0x1F451, Character.MIN_CODE_POINT, 1}, 
		{0x1F452, Character.MIN_CODE_POINT, 1}, {0x1F453, Character.MIN_CODE_POINT, 1}, {0x1F454, Character.MIN_CODE_POINT, 1}, 
		{0x1F455, Character.MIN_CODE_POINT, 1}, {0x1F456, Character.MIN_CODE_POINT, 1}, {0x1F457, Character.MIN_CODE_POINT, 1}, 
		{0x1F458, Character.MIN_CODE_POINT, 1}, {0x1F459, Character.MIN_CODE_POINT, 1}, {0x1F45A, Character.MIN_CODE_POINT, 1}, 
		{0x1F45B, Character.MIN_CODE_POINT, 1}, {0x1F45C, Character.MIN_CODE_POINT, 1}, {0x1F45D, Character.MIN_CODE_POINT, 1}, 
		{0x1F45E, Character.MIN_CODE_POINT, 1}, {0x1F45F, Character.MIN_CODE_POINT, 1}, {0x1F460, Character.MIN_CODE_POINT, 1}, 
		{0x1F461, Character.MIN_CODE_POINT, 1}, {0x1F462, Character.MIN_CODE_POINT, 1}, {0x1F463, Character.MIN_CODE_POINT, 1}, 
		{0x1F464, Character.MIN_CODE_POINT, 1}, {0x1F466, Character.MIN_CODE_POINT, 1}, {0x1F467, Character.MIN_CODE_POINT, 1}, 
		{0x1F468, Character.MIN_CODE_POINT, 1}, {0x1F469, Character.MIN_CODE_POINT, 1}, {0x1F46A, Character.MIN_CODE_POINT, 1}, 
		{0x1F46B, Character.MIN_CODE_POINT, 1}, {0x1F46E, Character.MIN_CODE_POINT, 1}, {0x1F46F, Character.MIN_CODE_POINT, 1}, 
		{0x1F470, Character.MIN_CODE_POINT, 1}, {0x1F471, Character.MIN_CODE_POINT, 1}, {0x1F472, Character.MIN_CODE_POINT, 1}, 
		{0x1F473, Character.MIN_CODE_POINT, 1}, {0x1F474, Character.MIN_CODE_POINT, 1}, {0x1F475, Character.MIN_CODE_POINT, 1}, 
		{0x1F476, Character.MIN_CODE_POINT, 1}, {0x1F477, Character.MIN_CODE_POINT, 1}, {0x1F478, Character.MIN_CODE_POINT, 1}, 
		{0x1F479, Character.MIN_CODE_POINT, 1}, {0x1F47A, Character.MIN_CODE_POINT, 1}, {0x1F47B, Character.MIN_CODE_POINT, 1}, 
		{0x1F47C, Character.MIN_CODE_POINT, 1}, {0x1F47D, Character.MIN_CODE_POINT, 1}, {0x1F47E, Character.MIN_CODE_POINT, 1}, 
		{0x1F47F, Character.MIN_CODE_POINT, 1}, {0x1F480, Character.MIN_CODE_POINT, 1}, {0x1F481, Character.MIN_CODE_POINT, 1}, 
		{0x1F482, Character.MIN_CODE_POINT, 1}, {0x1F483, Character.MIN_CODE_POINT, 1}, {0x1F484, Character.MIN_CODE_POINT, 1}, 
		{0x1F485, Character.MIN_CODE_POINT, 1}, {0x1F486, Character.MIN_CODE_POINT, 1}, {0x1F487, Character.MIN_CODE_POINT, 1}, 
		{0x1F488, Character.MIN_CODE_POINT, 1}, {0x1F489, Character.MIN_CODE_POINT, 1}, {0x1F48A, Character.MIN_CODE_POINT, 1}, 
		{0x1F48B, Character.MIN_CODE_POINT, 1}, {0x1F48C, Character.MIN_CODE_POINT, 1}, {0x1F48D, Character.MIN_CODE_POINT, 1}, 
		{0x1F48E, Character.MIN_CODE_POINT, 1}, {0x1F48F, Character.MIN_CODE_POINT, 1}, {0x1F490, Character.MIN_CODE_POINT, 1}, 
		{0x1F491, Character.MIN_CODE_POINT, 1}, {0x1F492, Character.MIN_CODE_POINT, 1}, {0x1F493, Character.MIN_CODE_POINT, 1}, 
		{0x1F494, Character.MIN_CODE_POINT, 1}, {0x1F495, Character.MIN_CODE_POINT, 1}, {0x1F496, Character.MIN_CODE_POINT, 1}, 
		{0x1F497, Character.MIN_CODE_POINT, 1}, {0x1F498, Character.MIN_CODE_POINT, 1}, {0x1F499, Character.MIN_CODE_POINT, 1}, 
		{0x1F49A, Character.MIN_CODE_POINT, 1}, {0x1F49B, Character.MIN_CODE_POINT, 1}, {0x1F49C, Character.MIN_CODE_POINT, 1}, 
		{0x1F49D, Character.MIN_CODE_POINT, 1}, {0x1F49E, Character.MIN_CODE_POINT, 1}, {0x1F49F, Character.MIN_CODE_POINT, 1}, 
		{0x1F4A0, Character.MIN_CODE_POINT, 1}, {0x1F4A1, Character.MIN_CODE_POINT, 1}, {0x1F4A2, Character.MIN_CODE_POINT, 1}, 
		{0x1F4A3, Character.MIN_CODE_POINT, 1}, {0x1F4A4, Character.MIN_CODE_POINT, 1}, {0x1F4A5, Character.MIN_CODE_POINT, 1}, 
		{0x1F4A6, Character.MIN_CODE_POINT, 1}, {0x1F4A7, Character.MIN_CODE_POINT, 1}, {0x1F4A8, Character.MIN_CODE_POINT, 1}, 
		{0x1F4A9, Character.MIN_CODE_POINT, 1}, {0x1F4AA, Character.MIN_CODE_POINT, 1}, {0x1F4AB, Character.MIN_CODE_POINT, 1}, 
		{0x1F4AC, Character.MIN_CODE_POINT, 1}, {0x1F4AE, Character.MIN_CODE_POINT, 1}, {0x1F4AF, Character.MIN_CODE_POINT, 1}, 
		{0x1F4B0, Character.MIN_CODE_POINT, 1}, {0x1F4B1, Character.MIN_CODE_POINT, 1}, {0x1F4B2, Character.MIN_CODE_POINT, 1}, 
		{0x1F4B3, Character.MIN_CODE_POINT, 1}, {0x1F4B4, Character.MIN_CODE_POINT, 1}, {0x1F4B5, Character.MIN_CODE_POINT, 1}, 
		{0x1F4B8, Character.MIN_CODE_POINT, 1}, {0x1F4B9, Character.MIN_CODE_POINT, 1}, {0x1F4BA, Character.MIN_CODE_POINT, 1}, 
		{0x1F4BB, Character.MIN_CODE_POINT, 1}, {0x1F4BC, Character.MIN_CODE_POINT, 1}, {0x1F4BD, Character.MIN_CODE_POINT, 1}, 
		{0x1F4BE, Character.MIN_CODE_POINT, 1}, {0x1F4BF, Character.MIN_CODE_POINT, 1}, {0x1F4C0, Character.MIN_CODE_POINT, 1}, 
		{0x1F4C1, Character.MIN_CODE_POINT, 1}, {0x1F4C2, Character.MIN_CODE_POINT, 1}, {0x1F4C3, Character.MIN_CODE_POINT, 1}, 
		{0x1F4C4, Character.MIN_CODE_POINT, 1}, {0x1F4C5, Character.MIN_CODE_POINT, 1}, {0x1F4C6, Character.MIN_CODE_POINT, 1}, 
		{0x1F4C7, Character.MIN_CODE_POINT, 1}, {0x1F4C8, Character.MIN_CODE_POINT, 1}, {0x1F4C9, Character.MIN_CODE_POINT, 1}, 
		{0x1F4CA, Character.MIN_CODE_POINT, 1}, {0x1F4CB, Character.MIN_CODE_POINT, 1}, {0x1F4CC, Character.MIN_CODE_POINT, 1}, 
		{0x1F4CD, Character.MIN_CODE_POINT, 1}, {0x1F4CE, Character.MIN_CODE_POINT, 1}, {0x1F4CF, Character.MIN_CODE_POINT, 1}, 
		{0x1F4D0, Character.MIN_CODE_POINT, 1}, {0x1F4D1, Character.MIN_CODE_POINT, 1}, {0x1F4D2, Character.MIN_CODE_POINT, 1}, 
		{0x1F4D3, Character.MIN_CODE_POINT, 1}, {0x1F4D4, Character.MIN_CODE_POINT, 1}, {0x1F4D5, Character.MIN_CODE_POINT, 1}, 
		{0x1F4D6, Character.MIN_CODE_POINT, 1}, {0x1F4D7, Character.MIN_CODE_POINT, 1}, {0x1F4D8, Character.MIN_CODE_POINT, 1}, 
		{0x1F4D9, Character.MIN_CODE_POINT, 1}, {0x1F4DA, Character.MIN_CODE_POINT, 1}, {0x1F4DB, Character.MIN_CODE_POINT, 1}, 
		{0x1F4DC, Character.MIN_CODE_POINT, 1}, {0x1F4DD, Character.MIN_CODE_POINT, 1}, {0x1F4DE, Character.MIN_CODE_POINT, 1}, 
		{0x1F4DF, Character.MIN_CODE_POINT, 1}, {0x1F4E0, Character.MIN_CODE_POINT, 1}, {0x1F4E1, Character.MIN_CODE_POINT, 1}, 
		{0x1F4E2, Character.MIN_CODE_POINT, 1}, {0x1F4E3, Character.MIN_CODE_POINT, 1}, {0x1F4E4, Character.MIN_CODE_POINT, 1}, 
		{0x1F4E5, Character.MIN_CODE_POINT, 1}, {0x1F4E6, Character.MIN_CODE_POINT, 1}, {0x1F4E7, Character.MIN_CODE_POINT, 1}, 
		{0x1F4E8, Character.MIN_CODE_POINT, 1}, {0x1F4E9, Character.MIN_CODE_POINT, 1}, {0x1F4EA, Character.MIN_CODE_POINT, 1}, 
		{0x1F4EB, Character.MIN_CODE_POINT, 1}, {0x1F4EE, Character.MIN_CODE_POINT, 1}, {0x1F4F0, Character.MIN_CODE_POINT, 1}, 
		{0x1F4F1, Character.MIN_CODE_POINT, 1}, {0x1F4F2, Character.MIN_CODE_POINT, 1}, {0x1F4F3, Character.MIN_CODE_POINT, 1}, 
		{0x1F4F4, Character.MIN_CODE_POINT, 1}, {0x1F4F6, Character.MIN_CODE_POINT, 1}, {0x1F4F7, Character.MIN_CODE_POINT, 1}, 
		{0x1F4F9, Character.MIN_CODE_POINT, 1}, {0x1F4FA, Character.MIN_CODE_POINT, 1}, {0x1F4FB, Character.MIN_CODE_POINT, 1}, 
		{0x1F4FC, Character.MIN_CODE_POINT, 1}, {0x1F503, Character.MIN_CODE_POINT, 1}, {0x1F50A, Character.MIN_CODE_POINT, 1}, 
		{0x1F50B, Character.MIN_CODE_POINT, 1}, {0x1F50C, Character.MIN_CODE_POINT, 1}, {0x1F50D, Character.MIN_CODE_POINT, 1}, 
		{0x1F50E, Character.MIN_CODE_POINT, 1}, {0x1F50F, Character.MIN_CODE_POINT, 1}, {0x1F510, Character.MIN_CODE_POINT, 1}, 
		{0x1F511, Character.MIN_CODE_POINT, 1}, {0x1F512, Character.MIN_CODE_POINT, 1}, {0x1F513, Character.MIN_CODE_POINT, 1}, 
		{0x1F514, Character.MIN_CODE_POINT, 1}, {0x1F516, Character.MIN_CODE_POINT, 1}, {0x1F517, Character.MIN_CODE_POINT, 1}, 
		{0x1F518, Character.MIN_CODE_POINT, 1}, {0x1F519, Character.MIN_CODE_POINT, 1}, {0x1F51A, Character.MIN_CODE_POINT, 1}, 
		{0x1F51B, Character.MIN_CODE_POINT, 1}, {0x1F51C, Character.MIN_CODE_POINT, 1}, {0x1F51D, Character.MIN_CODE_POINT, 1}, 
		{0x1F51E, Character.MIN_CODE_POINT, 1}, {0x1F51F, Character.MIN_CODE_POINT, 1}, {0x1F520, Character.MIN_CODE_POINT, 1}, 
		{0x1F521, Character.MIN_CODE_POINT, 1}, {0x1F522, Character.MIN_CODE_POINT, 1}, {0x1F523, Character.MIN_CODE_POINT, 1}, 
		{0x1F524, Character.MIN_CODE_POINT, 1}, {0x1F525, Character.MIN_CODE_POINT, 1}, {0x1F526, Character.MIN_CODE_POINT, 1}, 
		{0x1F527, Character.MIN_CODE_POINT, 1}, {0x1F528, Character.MIN_CODE_POINT, 1}, {0x1F529, Character.MIN_CODE_POINT, 1}, 
		{0x1F52A, Character.MIN_CODE_POINT, 1}, {0x1F52B, Character.MIN_CODE_POINT, 1}, {0x1F52E, Character.MIN_CODE_POINT, 1}, 
		{0x1F52F, Character.MIN_CODE_POINT, 1}, {0x1F530, Character.MIN_CODE_POINT, 1}, {0x1F531, Character.MIN_CODE_POINT, 1}, 
		{0x1F532, Character.MIN_CODE_POINT, 1}, {0x1F533, Character.MIN_CODE_POINT, 1}, {0x1F534, Character.MIN_CODE_POINT, 1}, 
		{0x1F535, Character.MIN_CODE_POINT, 1}, {0x1F536, Character.MIN_CODE_POINT, 1}, {0x1F537, Character.MIN_CODE_POINT, 1}, 
		{0x1F538, Character.MIN_CODE_POINT, 1}, {0x1F539, Character.MIN_CODE_POINT, 1}, {0x1F53A, Character.MIN_CODE_POINT, 1}, 
		{0x1F53B, Character.MIN_CODE_POINT, 1}, {0x1F53C, Character.MIN_CODE_POINT, 1}, {0x1F53D, Character.MIN_CODE_POINT, 1}, 
		{0x1F550, Character.MIN_CODE_POINT, 1}, {0x1F551, Character.MIN_CODE_POINT, 1}, {0x1F552, Character.MIN_CODE_POINT, 1}, 
		{0x1F553, Character.MIN_CODE_POINT, 1}, {0x1F554, Character.MIN_CODE_POINT, 1}, {0x1F555, Character.MIN_CODE_POINT, 1}, 
		{0x1F556, Character.MIN_CODE_POINT, 1}, {0x1F557, Character.MIN_CODE_POINT, 1}, {0x1F558, Character.MIN_CODE_POINT, 1}, 
		{0x1F559, Character.MIN_CODE_POINT, 1}, {0x1F55A, Character.MIN_CODE_POINT, 1}, {0x1F55B, Character.MIN_CODE_POINT, 1}, 
		{0x1F5FB, Character.MIN_CODE_POINT, 1}, {0x1F5FC, Character.MIN_CODE_POINT, 1}, {0x1F5FD, Character.MIN_CODE_POINT, 1}, 
		{0x1F5FE, Character.MIN_CODE_POINT, 1}, {0x1F5FF, Character.MIN_CODE_POINT, 1}, {0x1F601, Character.MIN_CODE_POINT, 1}, 
		{0x1F602, Character.MIN_CODE_POINT, 1}, {0x1F603, Character.MIN_CODE_POINT, 1}, {0x1F604, Character.MIN_CODE_POINT, 1}, 
		{0x1F605, Character.MIN_CODE_POINT, 1}, {0x1F606, Character.MIN_CODE_POINT, 1}, {0x1F609, Character.MIN_CODE_POINT, 1}, 
		{0x1F60A, Character.MIN_CODE_POINT, 1}, {0x1F60B, Character.MIN_CODE_POINT, 1}, {0x1F60C, Character.MIN_CODE_POINT, 1}, 
		{0x1F60D, Character.MIN_CODE_POINT, 1}, {0x1F60F, Character.MIN_CODE_POINT, 1}, {0x1F612, Character.MIN_CODE_POINT, 1}, 
		{0x1F613, Character.MIN_CODE_POINT, 1}, {0x1F614, Character.MIN_CODE_POINT, 1}, {0x1F616, Character.MIN_CODE_POINT, 1}, 
		{0x1F618, Character.MIN_CODE_POINT, 1}, {0x1F61A, Character.MIN_CODE_POINT, 1}, {0x1F61C, Character.MIN_CODE_POINT, 1}, 
		{0x1F61D, Character.MIN_CODE_POINT, 1}, {0x1F61E, Character.MIN_CODE_POINT, 1}, {0x1F620, Character.MIN_CODE_POINT, 1}, 
		{0x1F621, Character.MIN_CODE_POINT, 1}, {0x1F622, Character.MIN_CODE_POINT, 1}, {0x1F623, Character.MIN_CODE_POINT, 1}, 
		{0x1F624, Character.MIN_CODE_POINT, 1}, {0x1F625, Character.MIN_CODE_POINT, 1}, {0x1F628, Character.MIN_CODE_POINT, 1}, 
		{0x1F629, Character.MIN_CODE_POINT, 1}, {0x1F62A, Character.MIN_CODE_POINT, 1}, {0x1F62B, Character.MIN_CODE_POINT, 1}, 
		{0x1F62D, Character.MIN_CODE_POINT, 1}, {0x1F630, Character.MIN_CODE_POINT, 1}, {0x1F631, Character.MIN_CODE_POINT, 1}, 
		{0x1F632, Character.MIN_CODE_POINT, 1}, {0x1F633, Character.MIN_CODE_POINT, 1}, {0x1F635, Character.MIN_CODE_POINT, 1}, 
		{0x1F637, Character.MIN_CODE_POINT, 1}, {0x1F638, Character.MIN_CODE_POINT, 1}, {0x1F639, Character.MIN_CODE_POINT, 1}, 
		{0x1F63A, Character.MIN_CODE_POINT, 1}, {0x1F63B, Character.MIN_CODE_POINT, 1}, {0x1F63C, Character.MIN_CODE_POINT, 1}, 
		{0x1F63D, Character.MIN_CODE_POINT, 1}, {0x1F63E, Character.MIN_CODE_POINT, 1}, {0x1F63F, Character.MIN_CODE_POINT, 1}, 
		{0x1F640, Character.MIN_CODE_POINT, 1}, {0x1F645, Character.MIN_CODE_POINT, 1}, {0x1F646, Character.MIN_CODE_POINT, 1}, 
		{0x1F647, Character.MIN_CODE_POINT, 1}, {0x1F648, Character.MIN_CODE_POINT, 1}, {0x1F649, Character.MIN_CODE_POINT, 1}, 
		{0x1F64A, Character.MIN_CODE_POINT, 1}, {0x1F64B, Character.MIN_CODE_POINT, 1}, {0x1F64C, Character.MIN_CODE_POINT, 1}, 
		{0x1F64D, Character.MIN_CODE_POINT, 1}, {0x1F64E, Character.MIN_CODE_POINT, 1}, {0x1F64F, Character.MIN_CODE_POINT, 1}, 
		{0x1F680, Character.MIN_CODE_POINT, 1}, {0x1F683, Character.MIN_CODE_POINT, 1}, {0x1F684, Character.MIN_CODE_POINT, 1}, 
		{0x1F685, Character.MIN_CODE_POINT, 1}, {0x1F687, Character.MIN_CODE_POINT, 1}, {0x1F689, Character.MIN_CODE_POINT, 1}, 
		{0x1F68C, Character.MIN_CODE_POINT, 1}, {0x1F68F, Character.MIN_CODE_POINT, 1}, {0x1F691, Character.MIN_CODE_POINT, 1}, 
		{0x1F692, Character.MIN_CODE_POINT, 1}, {0x1F693, Character.MIN_CODE_POINT, 1}, {0x1F695, Character.MIN_CODE_POINT, 1}, 
		{0x1F697, Character.MIN_CODE_POINT, 1}, {0x1F699, Character.MIN_CODE_POINT, 1}, {0x1F69A, Character.MIN_CODE_POINT, 1}, 
		{0x1F6A2, Character.MIN_CODE_POINT, 1}, {0x1F6A4, Character.MIN_CODE_POINT, 1}, {0x1F6A5, Character.MIN_CODE_POINT, 1}, 
		{0x1F6A7, Character.MIN_CODE_POINT, 1}, {0x1F6A8, Character.MIN_CODE_POINT, 1}, {0x1F6A9, Character.MIN_CODE_POINT, 1}, 
		{0x1F6AA, Character.MIN_CODE_POINT, 1}, {0x1F6AB, Character.MIN_CODE_POINT, 1}, {0x1F6AC, Character.MIN_CODE_POINT, 1}, 
		{0x1F6AD, Character.MIN_CODE_POINT, 1}, {0x1F6B2, Character.MIN_CODE_POINT, 1}, {0x1F6B6, Character.MIN_CODE_POINT, 1}, 
		{0x1F6B9, Character.MIN_CODE_POINT, 1}, {0x1F6BA, Character.MIN_CODE_POINT, 1}, {0x1F6BB, Character.MIN_CODE_POINT, 1}, 
		{0x1F6BC, Character.MIN_CODE_POINT, 1}, {0x1F6BD, Character.MIN_CODE_POINT, 1}, {0x1F6BE, Character.MIN_CODE_POINT, 1}, 
		{0x1F6C0, Character.MIN_CODE_POINT, 1},
	};

	
	/**
	 * Compares a table row (key1, because Arrays.binarySearch passes the array element first) with
	 * the code points being looked up (key2). It orders by the first code point and only then by
	 * the second. An instance serves one search only: compare records in firstInSequenceMatches
	 * whether a one-code-point row with an equal first code point was seen, and lookupSequence
	 * reads that after the search.
	 */
	private static class SequenceComparator implements Comparator<int[]> {
		/**
		 * Set, and never cleared, once a length-1 row whose first code point equals the key's is
		 * compared. In a pair lookup such a row compares as just below the key. The search can
		 * only finish at the index after that row by comparing it, so the flag is set whenever the
		 * first code point is a single emoji.
		 */
		boolean firstInSequenceMatches = false;
		private int sequenceLength;
		/**
		 * Only 1 and 2 are meaningful. Any value above 1 takes the pair branch of compare.
		 */
		public SequenceComparator(int sequenceLength) {
			this.sequenceLength = sequenceLength;
		}
		
		@Override
		public int compare(int[] key1, int[] key2) {
			int result = -1;
			// key1 is a three-element table row, while key2 is filter's two-element toCompare
			// array, so key2[2] must never be read here.
			int key1Seq1 = key1[0];
			int key1Seq2 = key1[1];
			int key1SeqLength = key1[2];
			int key2Seq1 = key2[0];
			// In a single lookup, toCompare[1] may still hold a code point from an earlier window.
			// It is only read when sequenceLength is above 1.
			int key2Seq2 = key2[1];
			// Rows are sorted ascending by their first code point, so this comparison alone steers
			// the search until a row with the same first code point is reached.
			if (key1Seq1 < key2Seq1) {
				// Sequence 1 smaller than key
				result = -1;
			} else if (key1Seq1 > key2Seq1) {
				// Sequence 1 greater than key
				result = 1;
			} else { // Sequence 1 is equal, further comparison required
				// Recorded before the branches below, so a pair lookup that ends in a miss can
				// still report that its first code point alone is an emoji.
				if (key1SeqLength == 1) {
					firstInSequenceMatches = true;
				}
				// Pair lookup: an exact row hit needs the second code point to match as well.
				if (sequenceLength > 1) {
					// The row is a single-code-point emoji but two code points are being looked
					// up. Returning -1 makes the search miss instead of reporting a pair, and
					// lookupSequence turns that miss into result 1 through the flag. The row's
					// second element is never read in this case, so for single rows it plays no
					// part in any comparison.
					if (sequenceLength > key1SeqLength) {
						// Do not match, first seq matches; but second sequence is not valid
						result = -1;
					} else {
						// Two-code-point row with the same first code point, so the key's second
						// code point decides. Example: key {0x23, 0x20E3} equals row {0x23,
						// 0x20E3, 2} and gives 0. Key {0x23, 0x61} gets 1 here, the search misses,
						// the flag stays false and the lookup yields 0, so the character is kept.
						if (key1Seq2 < key2Seq2) {
							// Sequence 2 smaller than key
							result = -1;
						} else if (key1Seq2 > key2Seq2) {
							// Sequence 2 greater than key
							result = 1;
						} else {
							// Sequence 2 equal to key
							result = 0;
						}
					}
				} else {
					// Only 1 sequence, check first code point is a single code point emoji
					if (key1SeqLength == 1) {
						// Exact hit for a single lookup. A two-code-point row with the same first
						// code point instead gets 1 below. So a lone 0x23 as the last character is
						// not found, leaves the flag false, and filter keeps it as text.
						result = 0; // Match
					} else {
						// Not match, however first sequence should be matched
						result = 1;
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * Detect emojis in the specified string, remove them and replace the one tap comment
	 * emojis with their equivalent strings
	 * 
	 * @param input
	 * 		The input string that should be checked for an emoji replacement
	 * @param klipComment
	 * 		If input string has a common emoji that maps to a one tap comment then 
	 * 		update the oneTapMatched field to indicate the same. May be null,
	 * 		in which case nothing is updated
	 * @return
	 * 		Input string with the matched emojis removed or replaced with an equivalent string.
	 * 		If no emoji is found in the input string, returns the input string unaltered.
	 * 		Returns null if the input string is null
	 */
	public static String filter(String input, KlipComment klipComment) {
		// Stays null for null input, and that null is what filter returns.
		String retString = null;
		if (input != null) {
			// Collects the kept characters and the one-tap replacements; anything matched as emoji
			// is left out.
			StringBuilder retStringBuilder = new StringBuilder();
			// This is the length in UTF-16 chars, not code points. The index i counts chars
			// throughout the loop.
			int strLen = input.length();
			// toCompare holds up to two consecutive code points for lookupSequence. compareIndex
			// and compareChar keep each one's char index and first char, so an unmatched code
			// point can be copied back exactly as it appeared.
			int[] toCompare = new int[2];
			int[] compareIndex = new int[2];
			char[] compareChar = new char[2];
			// True right after a pair matched. Both code points were consumed, so the next round
			// must read a fresh first code point instead of reusing the second one.
			boolean nextElementMatchDone = false;
			int i = 0;
			// i reaches strLen + 1 only after a round that had no second code point, and that is
			// what ends the loop. When i equals strLen the loop still runs, so a code point
			// carried over in toCompare[1] gets its own single lookup.
			while (i <= strLen) {
				// After a miss or a single match, the code point already read as the second one
				// becomes the first of the next window, so every code point starts exactly one
				// window. Example: for 'a' followed by U+1F60A, the pair {0x61, 0x1F60A} misses
				// and 'a' is copied. Then 0x1F60A is looked up alone and matches.
				if (i > 0 && !nextElementMatchDone) {
					// Second code point of the previous lookup becomes the first one
					toCompare[0] = toCompare[1];
					// Its char index and first char move along with it, because they are needed if
					// it is copied out unmatched.
					compareIndex[0] = compareIndex[1];
					compareChar[0] = compareChar[1];
				} else {
					// Reached on the first round or after a pair match. With nothing left to read
					// the loop stops here, which also makes an empty input return an empty string.
					if (i >= strLen) {
						break;
					}
					// codePointAt joins a high surrogate and the low surrogate after it into one
					// supplementary code point. A lone surrogate comes back as that char's own
					// value.
					toCompare[0] = input.codePointAt(i);
					compareIndex[0] = i;
					compareChar[0] = input.charAt(i);
					// A code point equal to its first char fits in one char; otherwise it is a
					// surrogate pair and takes two. For example, U+1F60A advances i by 2, while
					// 0x23 advances it by 1.
					i += (toCompare[0] == compareChar[0])? 1:2;
				}
				int sequenceLength;
				// Read a look-ahead code point when one exists, so that two-code-point emoji such
				// as {0x23, 0x20E3} can be matched as a unit.
				if (i < strLen) {
					toCompare[1] = input.codePointAt(i);
					compareIndex[1] = i;
					compareChar[1] = input.charAt(i);
					// Same char stepping as for the first code point, so i always lands on the
					// start of the next code point.
					i += (toCompare[1] == compareChar[1])? 1:2;
					sequenceLength = 2;
				} else {
					// No second element to compare
					i += 1;
					// At the end of input only the first code point is looked up. Stepping i past
					// strLen just above makes the while condition end the loop after this round.
					sequenceLength = 1;
				}
				// 0 means keep the first code point, 1 means it alone is an emoji, and 2 means
				// both code points form one emoji.
				int matched = lookupSequence(toCompare, sequenceLength);
				// Cleared on every round so that only a pair match skips the carry-over of the
				// second code point.
				nextElementMatchDone = false;
				switch (matched) {
				case 0: // Not match
					// Unmatched: the first code point is copied from the original chars. Its
					// second code point, if any, is not written here, because the next window
					// handles it as its first.
					retStringBuilder.append(compareChar[0]);
					// A code point that differs from its first char is supplementary, so its low
					// surrogate at the next index must be appended too, or the output would hold a
					// broken surrogate.
					if (compareChar[0] != toCompare[0]) {
						// Append low surrogate char
						retStringBuilder.append(input.charAt(compareIndex[0] + 1));
					}
					break;
				case 1: // Match; code point 1 alone is an emoji
					// A single emoji is dropped unless it is a replaceable code point. An empty
					// map, meaning initOneTapCommentMap has not run with a Context, rules that
					// out. Any second code point read alongside it is still carried over to the
					// next window.
					if (ONE_TAP_COMMENT_STRINGS.containsKey(toCompare[0])) {
						// Also stores the matching OneTapCommentId on the comment object when one
						// is given. If several replaceable emoji occur, the last one's id is the
						// one left on it.
						retStringBuilder.append(getOneTapComment(toCompare[0], klipComment));
					}
					break;
				case 2: // Match; code point pair is an emoji, continue with the next element
					// Both code points are dropped and neither is carried over. Pair emoji never
					// get replacement text.
					nextElementMatchDone = true;
					break;
				// lookupSequence returns only 0, 1 or 2.
				default:
					break;
				}
			}
			// The result is always built anew, and equals the input in content when no emoji was
			// found.
			retString = retStringBuilder.toString();
		}
		return retString;
	}
	
	/**
	 * Retrieve a pre-defined text string associated with the emoji provided.
	 * The input emoji should be one of those supported in the one tap comment emojis
	 * 
	 * @param oneTapMatched
	 * 		One tap emoji code point 
	 * @param klipComment
	 * 		The KlipComment to update with the one tap comment map id
	 * @return
	 * 		Returns the pre-defined text string associated with the one tap emoji, empty string if none
	 */
	public static String getOneTapComment(int oneTapMatched, KlipComment klipComment) {
		// Stays empty for a code point with no replacement, so callers can append the result
		// without checking it.
		String retString = "";
		// An empty map means initOneTapCommentMap has not run with a Context. In that case no text
		// is returned and no id is recorded.
		if (ONE_TAP_COMMENT_STRINGS.isEmpty()) {
			retString = "";
		} else if (ONE_TAP_COMMENT_STRINGS.containsKey(oneTapMatched)) {
			// The comment argument is optional. When given, it receives the code point's
			// OneTapCommentId, which ONE_TAP_COMMENT_IDS_MAP always holds whenever
			// ONE_TAP_COMMENT_STRINGS holds the key.
			if (klipComment != null) {
				klipComment.setOneTapMatched(ONE_TAP_COMMENT_IDS_MAP.get(oneTapMatched));
			}
			// Returns the text resolved from resources when the maps were first filled.
			retString = ONE_TAP_COMMENT_STRINGS.get(oneTapMatched);
		}
		return retString;
	}

    /**
     * Looks up the id for a code point without needing the localized strings. The id map is filled
     * even with a null Context, so this works after any call to initOneTapCommentMap. It returns
     * NONE before that, or for any other code point.
     */
    public static OneTapCommentId getOneTapCommentId(int oneTapMatched) {
        OneTapCommentId oneTapCommentId = OneTapCommentId.NONE;
        if (ONE_TAP_COMMENT_IDS_MAP.isEmpty()) {
            oneTapCommentId = OneTapCommentId.NONE;
        } else if (ONE_TAP_COMMENT_IDS_MAP.containsKey(oneTapMatched)) {
            oneTapCommentId = ONE_TAP_COMMENT_IDS_MAP.get(oneTapMatched);
        }
        return oneTapCommentId;
    }
	
	/**
	 * Function to initialize the one tap comment emoji map 
	 */
	public static void initOneTapCommentMap(Context ctx) {
		// Strings are resolved from the Context's resources only once. Later calls, or calls with
		// a null Context, leave the map unchanged, so the texts from the first successful call
		// stay in use.
		if (ctx != null && ONE_TAP_COMMENT_STRINGS.isEmpty()) {
			// Each key here must also be a single-code-point row of EMOJI_SET and a key of
			// ONE_TAP_COMMENT_IDS_MAP. Otherwise filter never reaches the replacement, or
			// getOneTapComment records a null id.
			ONE_TAP_COMMENT_STRINGS.put(0x1F60A, ctx.getResources().getString(R.string.ONE_TAP_COMMENT_SMILE)); // Smile
			ONE_TAP_COMMENT_STRINGS.put(0x1F604, ctx.getResources().getString(R.string.ONE_TAP_COMMENT_LAUGH)); // Laugh
			ONE_TAP_COMMENT_STRINGS.put(0x1F612, ctx.getResources().getString(R.string.ONE_TAP_COMMENT_FROWN)); // Frown
			ONE_TAP_COMMENT_STRINGS.put(0x1F628, ctx.getResources().getString(R.string.ONE_TAP_COMMENT_SURPRISE)); // Surprise
			
		}
        // Filled independently of the Context, so ids are available even while the strings are
        // not.
        if (ONE_TAP_COMMENT_IDS_MAP.isEmpty()) {
            ONE_TAP_COMMENT_IDS_MAP.put(0x1F60A, OneTapCommentId.SMILE); // Smile
            ONE_TAP_COMMENT_IDS_MAP.put(0x1F604, OneTapCommentId.LAUGH); // Laugh
            ONE_TAP_COMMENT_IDS_MAP.put(0x1F612, OneTapCommentId.FROWN); // Frown
            ONE_TAP_COMMENT_IDS_MAP.put(0x1F628, OneTapCommentId.SURPRISE); // Surprise
        }
	}
	
	/**
	 * Lookup the emoji code point values in the EMOJI_SET 
	 * 
	 * @param subKey Code points to look up
	 * @param sequenceLength Number of code points in subKey to compare (1 or 2)
	 * @return	One of following results:
	 * 			0: No match found
	 * 			1: Code point 1 alone is an emoji
	 * 			2: Code points pair matches
	 */
	private static int lookupSequence(int[] subKey, int sequenceLength) {
		// A fresh comparator is needed for every call, because its firstInSequenceMatches flag
		// belongs to a single search.
		SequenceComparator sc = new SequenceComparator(sequenceLength);
		// The table must stay sorted ascending by its first column for the search to find rows. A
		// hit returns the row index; a miss returns a negative value.
		int index = Arrays.binarySearch(EMOJI_SET, subKey, sc);
		// A hit means exactly as many code points matched as were looked up, so the length itself
		// is the result, 1 or 2.
		int retVal = sequenceLength;
		if (index < 0) {
			// A missed pair whose first code point is a single emoji reports 1. filter then drops
			// just that code point and reuses the second, as for {0x1F60A, 0x61}.
			if (sc.firstInSequenceMatches) {
				retVal = 1;
			} else {
				// Neither an exact match nor a first code point that is a single emoji. This
				// includes a pair row whose second code point differs, and a lone first code point
				// of a pair row.
				retVal = 0;
			}
		}
		// The caller relies on the value being one of 0, 1 or 2.
		return retVal;
	}
}
