package encoders

class DataEncoder(val R: JsonEncoderConfig)
