/*
 * Checks QueryUtils.loadQuery against a sample SQL resource: trailing and indented comments must
 * remain in the loaded text, and a resource that cannot be found must throw IllegalStateException.
 */
package net.garvotia.core.data.database

import org.junit.Assert.assertEquals
import org.junit.Test

class QueryUtilsTest {

    @Test
    fun loadQueryDropsCommentLinesOnly() {
        assertEquals(
            "SELECT *\nFROM stops -- trailing comment stays\n  -- indented comment stays\nWHERE code = ?",
            QueryUtils.loadQuery("querytest/sample.sql")
        )
    }

    @Test(expected = IllegalStateException::class)
    fun loadQueryFailsOnMissingFile() {
        QueryUtils.loadQuery("querytest/missing.sql")
    }
}
