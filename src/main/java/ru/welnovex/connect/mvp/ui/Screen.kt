/*
 * Fixed set of three screens the UI can name.
 */
package ru.welnovex.connect.mvp.ui

enum class Screen { MAIN, SERVERS, SETTINGS }
