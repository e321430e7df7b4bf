/*
 * Splits long text into pieces of at most sectionMaxLength characters. section tries to cut just
 * after a Chinese full stop or comma, and section1 always cuts at fixed widths. Both return null
 * for empty content and a one-element array when the text already fits.
 */
package com.lorleno.core.utils.plain;

import java.util.ArrayList;
import java.util.List;

public final class StringSectionUtils {

	public static void main(String[] args) {
		String content = "短信中心开启成功，欢迎使用长短信自动分段测试。游戏一下。嘿嘿嘿嘿嘿嘿嘿嘿嘿老师亏大发了凯撒阶段弗兰克撒娇离开大连开发的技术辣椒粉！ 回复TD退订【示例】";
		// Prints fixed-width 60-character pieces of a sample message.
		for (String s : section1(content, 60)) {
			System.out.println(s);
		}
	}

	public static String[] section(String content, int sectionMaxLength) {
		if (StringUtils.isEmpty(content, true))
			return null;
		if (content.length() > sectionMaxLength) {
			List<String> list = new ArrayList<String>();
			String s = content;
			// prefer to cut after a full stop (or else a comma) found in the last 30% of a section
			int sub = (sectionMaxLength * 3 / 10);
			while (s.length() > sectionMaxLength) {
				// indexOf searches the whole remaining text, so a match can lie beyond the limit;
				// the checks below reject it.
				int i = s.indexOf("。", sectionMaxLength - sub);
				// A comma is looked for when no full stop is found within the section limit.
				i = i < 0 || i >= sectionMaxLength ? s.indexOf("，", sectionMaxLength - sub)
						: i;
				// Incrementing turns the punctuation index into a cut just after it, and -1
				// becomes 0. A full stop at index 50 gives a 51-character piece. Punctuation at
				// the last index (59 of 60) fails the check, and the text is cut at exactly 60.
				if (++i > 0 && i < sectionMaxLength) {
					list.add(s.substring(0, i));
					s = s.substring(i);
				} else {
					list.add(s.substring(0, sectionMaxLength));
					s = s.substring(sectionMaxLength);
				}
			}
			// A leftover tail is kept unless StringUtils reports it empty.
			if (StringUtils.isNotEmpty(s, true))
				list.add(s);
			return list.toArray(new String[list.size()]);
		} else {
			return new String[] { content };
		}
	}

	public static String[] section1(String content, int sectionMaxLength) {
		if (StringUtils.isEmpty(content, true))
			return null;
		if (content.length() > sectionMaxLength) {
			List<String> list = new ArrayList<String>();
			String s = content;
			// 130 characters with a limit of 60 give pieces of 60, 60 and 10.
			while (s.length() > sectionMaxLength) {
				list.add(s.substring(0, sectionMaxLength));
				s = s.substring(sectionMaxLength);
			}
			if (StringUtils.isNotEmpty(s, true))
				list.add(s);
			return list.toArray(new String[list.size()]);
		} else {
			return new String[] { content };
		}
	}
}
