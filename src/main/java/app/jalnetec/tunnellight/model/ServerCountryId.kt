package app.jalnetec.tunnellight.model

enum class ServerCountryId(val serverId: String) {

    GERMANY("DEU"),
    RUSSIA("RUS"),
    NETHERLANDS("NLD"),
    TAIWAN("TWN"),
    JAPAN("JPN"),
    CHINA("CHN"),
    ITALY("ITA"),
    USA("USA"),
    UNITED_KINGDOM("GBR");

    companion object {
        /**
         * @param selectedId expects id as string format.
         * @return ServerCountryId enum type, or null if no id matches
         */
        fun getById(selectedId: String): ServerCountryId? {
            // Linear scan over all values. The match is exact and case-sensitive, so "deu" returns
            // null rather than GERMANY.
            for (id in values()) {
                if (id.serverId == selectedId)
                    return id
            }

            return null
        }
    }
}
