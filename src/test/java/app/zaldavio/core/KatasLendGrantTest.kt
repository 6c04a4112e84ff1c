/*
 * Lending requests and grants round-trip through their JSON. A grant expires at exp, and it
 * authorises only the charger it names. fromJson returns null for a wrong kind, an unknown v,
 * missing kind or v, exp not after iat, or broken JSON. Unknown extra keys are ignored.
 */
package app.zaldavio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KatasLendGrantTest {
    private val request = KatasLendRequest.create("alice", nonce = "n1", ts = 1000.0)
    private val grant = KatasLendGrant.create(charger = "KATAS-01", lender = "bob", borrower = "alice", nonce = "n1", session = "s1", iat = 1000.0)

    @Test
    fun requestAndGrantSurviveTheirJsonAndTheGrantExpires() {
        assertEquals(request, KatasLendRequest.fromJson(request.json()!!))
        assertEquals(grant, KatasLendGrant.fromJson(grant.json()!!))
        // With no ttl given, exp is iat plus DEFAULT_GRANT_TTL.
        assertEquals(1000.0 + KatasLending.DEFAULT_GRANT_TTL, grant.exp, 0.0)
        // The charger name matches regardless of case, and the grant is still valid one second
        // before exp.
        assertTrue(grant.authorises("katas-01", now = grant.exp - 1))
        // At exactly exp the grant no longer authorises.
        assertFalse(grant.authorises("katas-01", now = grant.exp))
        assertFalse(grant.authorises("KATAS-02", now = 2000.0))
    }

    @Test
    fun foreignBrokenOrInvalidArtifactsDecodeToNull() {
        val r = request.json()!!
        assertNull(KatasLendRequest.fromJson(r.replace("\"katas-req\"", "\"katas-grant\"")))
        assertNull(KatasLendRequest.fromJson(r.replace("\"v\":1", "\"v\":2")))
        assertNull(KatasLendRequest.fromJson("""{"borrower":"a","nonce":"n","ts":1.0}""")) // kind and v are required
        assertNull(KatasLendGrant.fromJson(r))
        // A grant whose exp equals its iat is rejected on decode.
        assertNull(KatasLendGrant.fromJson(grant.copy(exp = grant.iat).json()!!))
        assertNull(KatasLendGrant.fromJson("{"))
        assertEquals(request, KatasLendRequest.fromJson(r.replace("{", """{"extra":true,""")))
    }
}
