package com.sellefen.widget

/** The parts of the application state a checksum covers. */
enum class Checksum {
    Model,
    Ui,
}
