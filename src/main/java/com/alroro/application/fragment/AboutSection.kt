package com.alroro.application.fragment

/**
 * Static data: about section.
 */
data class AboutSection(val text: String, val image: Int)
