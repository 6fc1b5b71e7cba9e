/** Stand-in for the maker's i18n module: the agent's message list needs nothing of it. */
module com.e1c.g5i18n {
}
