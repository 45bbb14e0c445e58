package evvirel.videodelay.net

/** Everything a browser reads out of one advertisement. */
data class ConsoleAdvert(val service: String, val entries: Map<String, String>, val endpoint: ConsoleEndpoint)
