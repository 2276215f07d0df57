package com.obrevo.Trine2;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class LocaleManagerTest {
	@Test
	public void eachLanguageCodeReadsItsTableAndOthersReadEnglish() {
		LocaleManager.setLanguage("en");
		LocaleManager.translate("retry");
		List<String> codes = List.of("de", "fr", "it", "es", "ru", "ko", "ja", "zh", "en", "pt");
		List<HashMap<String, String>> tables = List.of(LocaleManager.langDE, LocaleManager.langFR, LocaleManager.langIT,
				LocaleManager.langES, LocaleManager.langRU, LocaleManager.langKR, LocaleManager.langJP, LocaleManager.langCN,
				LocaleManager.langEN, LocaleManager.langEN);
		for (int i = 0; i < codes.size(); i++) {
			LocaleManager.setLanguage(codes.get(i));
			assertEquals(codes.get(i), tables.get(i).get("retry"), LocaleManager.translate("retry"));
			assertEquals("ERROR_LM_no_such_key", LocaleManager.translate("no_such_key"));
		}
	}
}
