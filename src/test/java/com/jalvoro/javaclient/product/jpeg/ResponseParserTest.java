package com.jalvoro.javaclient.product.jpeg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvoro.javaclient.FileInfo;
import com.jalvoro.stub.SearchSide;

import org.junit.jupiter.api.Test;

class ResponseParserTest {

    // the search lists only the switches of the client's own product: the answer's id must be its server id
    @Test
    void anAnswerForAnotherProductIsNotListed() {
        byte[] reply = SearchSide.reply("OtherSwitch", 35, "another product");
        assertEquals(-1, new ResponseParser(31).parseReply(reply, reply.length, new FileInfo()));
    }
}
