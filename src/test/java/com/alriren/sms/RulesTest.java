/*
 * Checks the rules behind several screens by calling them directly. These are transaction parsing,
 * phishing scoring, spam rules and secured threads, ghost aliases and the ghost message store, and
 * phone number normalisation. Each test pairs fixed inputs with exact expected outputs.
 */
package com.alriren.sms;

import static com.alriren.sms.TestSupport.app;
import static org.junit.Assert.*;

import com.alriren.sms.security.PhishingScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The public calls whose rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void transactionParserSignsTheFirstAmount() {
        // The summary keeps the currency as written and prefixes - for paid or purchase and + for
        // received or refund. An amount with no currency gets K, so "300" becomes "+ K300".
        TransactionParser.TxResult debit = TransactionParser.parse("You paid ZMW 1,250.50 to Shoprite");
        assertEquals("- ZMW 1,250.50", debit.summary);
        assertFalse(debit.isCredit);
        assertEquals("+ K300", TransactionParser.parse("Refund of payment 300 received").summary);
        assertEquals("- $45.99", TransactionParser.parse("Purchase $45.99 at store").summary);
        assertEquals("+ K1500.00", TransactionParser.parse("You have received K1500.00 from MARY PHIRI").summary);
        assertEquals("- K1500.00", TransactionParser.parse("Paid 1500.00 for rent").summary);
        // There is no result for a text with no direction, such as a balance, for one with no
        // amount, or for null.
        assertNull(TransactionParser.parse("Your balance is K900"));
        assertNull(TransactionParser.parse("Money received, thanks"));
        assertNull(TransactionParser.parse(null));
    }

    @Test
    public void phishingScannerScoresKeywordsLinksAndAddresses() {
        // Plain text scores 0 and a plain link adds 10. A shortener host with a call to click
        // reaches 70, but t.co inside the path of another host stays at 10, so the host decides. A
        // bare IP host is rated highest, and an empty text is not suspicious.
        PhishingScanner.ScanResult clean = PhishingScanner.scanMessage("See you at lunch");
        assertEquals(0, clean.riskScore);
        assertEquals("Clean", clean.statusLabel);
        assertEquals(10, PhishingScanner.scanMessage("Menu: https://cafe.example/menu").riskScore);
        PhishingScanner.ScanResult keyword = PhishingScanner.scanMessage("Security alert on your card");
        assertEquals("Suspicious", keyword.statusLabel);
        assertTrue(keyword.isSuspicious);
        assertEquals(70, PhishingScanner.scanMessage("Click here http://bit.ly/x").riskScore);
        assertEquals(10, PhishingScanner.scanMessage("Deals at https://walmart.com/t.co").riskScore);
        assertEquals("High Risk / Phishing", PhishingScanner.scanMessage("Go to http://10.0.0.1/login").statusLabel);
        assertFalse(PhishingScanner.scanMessage("").isSuspicious);
    }

    @Test
    public void privacyEngineMatchesSpamRulesAndTogglesSecuredThreads() {
        PrivacyEngine engine = new PrivacyEngine(app());
        // The built-in rules match a winner or lottery text and a locked-account link in any case,
        // while ordinary and blank texts are not spam.
        assertTrue(engine.isSpam("You are a WINNER of our lottery"));
        assertTrue(engine.isSpam("Account locked, click to http://x.example"));
        assertFalse(engine.isSpam("Dinner at eight?"));
        assertFalse(engine.isSpam("  "));

        // A rule that is not a valid regex is skipped, as the assertion message says, and the
        // second rule, read by a fresh engine, still matches.
        engine.addSpamRule("([unclosed");
        engine.addSpamRule(".*free ringtones.*");
        PrivacyEngine again = new PrivacyEngine(app());
        assertTrue("rules survive a new engine; a broken rule is skipped", again.isSpam("get free ringtones now"));

        assertFalse(again.isThreadSecured("+111"));
        // Toggling flips the state and stores it, as a fresh engine sees. Toggling again restores
        // it, and a null number counts as not secured.
        again.toggleThreadSecurity("+111");
        assertTrue(new PrivacyEngine(app()).isThreadSecured("+111"));
        again.toggleThreadSecurity("+111");
        assertFalse(again.isThreadSecured("+111"));
        assertFalse(again.isThreadSecured(null));
    }

    @Test
    public void ghostAliasesAreStablePerSeedAndTheStoreForgets() {
        // The same seed gives the same name, shaped as a capitalised first name and an initial,
        // and the number follows (555) 0dd-dddd. The email lowercases "Riley K.", joins the parts
        // with a dot and drops the final period.
        String name = GhostAliasGenerator.generateFakeName("+260971234567");
        assertEquals(name, GhostAliasGenerator.generateFakeName("+260971234567"));
        assertTrue(name.matches("[A-Z][a-z]+ [A-Z]\\."));
        assertTrue(GhostAliasGenerator.generateFakeNumber("+260971234567").matches("\\(555\\) 0\\d{2}-\\d{4}"));
        assertEquals("riley.k@nine99.local", GhostAliasGenerator.generateFakeEmail("Riley K."));

        // Storing null reads back as null, and clear() drops the stored entries.
        GhostMessageStore.put(7L, "secret");
        GhostMessageStore.put(8L, null);
        assertEquals("secret", GhostMessageStore.get(7L));
        assertNull(GhostMessageStore.get(8L));
        GhostMessageStore.clear();
        assertNull(GhostMessageStore.get(7L));
    }

    @Test
    public void phoneNumbersNormalizeToOneInternationalForm() {
        // Spaces, brackets and dashes are dropped, a 00 prefix becomes +, and a bare country-code
        // number gains +. A national number with a leading 0, too few digits, text and null all
        // give null.
        assertEquals("+260971234567", Nine99Auth.normalizePhone(" +260 (97) 123-4567 "));
        assertEquals("+260971234567", Nine99Auth.normalizePhone("00260971234567"));
        assertEquals("+15550109988", Nine99Auth.normalizePhone("15550109988"));
        assertNull(Nine99Auth.normalizePhone("0971234567"));
        assertNull(Nine99Auth.normalizePhone("12345"));
        assertNull(Nine99Auth.normalizePhone("call me"));
        assertNull(Nine99Auth.normalizePhone(null));
    }
}
