/*
 * Drops emoji-like characters by scanning the text one code point at a time and copying only those
 * outside isEmoji's fixed ranges.
 */
package com.renrenor.homework.tools;

/** 去掉文字中的表情符号 */
public class EmojiFilter {

	public static String filterEmoji(String source) {
		StringBuilder sb = new StringBuilder(source.length());
		// Stepping by charCount keeps surrogate pairs together, so a two-char emoji is tested and
		// dropped as one code point, while plain text such as "ab" is copied unchanged.
		for (int i = 0; i < source.length(); ) {
			int cp = source.codePointAt(i);
			if (!isEmoji(cp)) {
				sb.appendCodePoint(cp);
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	private static boolean isEmoji(int cp) {
		return (cp >= 0x1F000 && cp <= 0x1FAFF) // 表情、图形符号、国旗
				|| (cp >= 0x2600 && cp <= 0x27BF) // 杂项符号、装饰符号
				|| (cp >= 0x2300 && cp <= 0x23FF) // 技术符号（⌚⏰ 等）
				|| (cp >= 0x2B00 && cp <= 0x2BFF) // ⭐⬆ 等
				|| (cp >= 0xFE00 && cp <= 0xFE0F) // 变体选择符
				|| cp == 0x200D || cp == 0x20E3; // 连接符、组合键帽
	}
}
