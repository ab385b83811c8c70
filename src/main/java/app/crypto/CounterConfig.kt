package app.crypto

class CounterConfig : TimedEventConfig(BaseConfig.TimedEvent.COUNTER) {

    override fun getNumbers() = mapOf<String, Number>(counterKey to 1)

    companion object {
        val counterKey: String = StringDecoder.decodeKeyed("", 'l', '\u00b6', '\u0002')
    }

}
