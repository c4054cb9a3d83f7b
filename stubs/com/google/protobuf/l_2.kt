// Protobuf's byte string under its shipped name.
package com.google.protobuf

typealias l_2 = ByteString
