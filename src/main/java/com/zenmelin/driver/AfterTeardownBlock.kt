package com.zenmelin.driver

// Runs the given block once teardown has finished.
class AfterTeardownBlock(private val block: () -> Unit) {
    /**
     * Exceptions thrown by the block are not caught and reach the caller.
     */
    suspend operator fun invoke() = block()
}
