/*
 * Turns a contact name into plain pinyin through pinyin4j, so names can be sorted by their
 * romanised form.
 */
package com.solbevia.phone;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Romanises Chinese characters for the contact list on devices without the sort_key column.
 */
public class HanZiToPinYin {

	/**
	 * Each Chinese character becomes its pinyin in lower case without tones; all other text is
	 * kept as it is. Never returns null.
	 */
	public static String toPinYin(String text) {
		if (text == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so the romanised syllables stay in plain Latin letters.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		try {
			// The empty separator joins syllables with no space, and true keeps non-Chinese
			// characters, so "王a" gives "wanga".
			return PinyinHelper.toHanYuPinyinString(text, format, "", true);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return text;
		}
	}
}
