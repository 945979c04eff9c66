package io.elbetix.llmbridge4j.core.jackson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.or.v1.event.OrEvent;
import io.elbetix.llmbridge4j.core.or.v1.model.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LlmBridge4jMapperTest {

    private final ObjectMapper mapper = LlmBridge4jMapper.create();

    private static List<ContentPart> everyPart() {
        return List.of(
            new ContentPart.InputText("hi", Map.of("acme:k", TextNode.valueOf("v"))),
            new ContentPart.OutputText("out", List.of(new Citation.UrlCitation(0, 3, "https://x", "X", null)), null, null),
            new ContentPart.Text("t", null),
            new ContentPart.SummaryText("s", null),
            new ContentPart.ReasoningText("r", null),
            new ContentPart.Refusal("no", null),
            new ContentPart.InputImage("https://x/y.png", "high", "image/png", null),
            new ContentPart.InputAudio("AAA", "wav", null),
            new ContentPart.InputFile("data:application/pdf;base64,AA", "application/pdf", "f.pdf", "file-1", null),
            new ContentPart.InputVideo("gs://v", "video/mp4", "1s", "2s", new BigDecimal("1.5"), null),
            new ContentPart.OutputAudio("a1", 123L, "AAA", "words", "mp3", null),
            new ContentPart.OutputImage(null, "BBB", "image/png", null),
            new ContentPart.ProviderContentPart("acme", "thing", Map.of("foo", IntNode.valueOf(1)), null));
    }

    private static List<Item> everyItem(ObjectMapper mapper) throws Exception {
        return List.of(
            new MessageItem("m1", MessageItem.Role.USER, everyPart(), ItemStatus.COMPLETED, null, null),
            new FunctionCallItem("f1", "c1", "lookup", "{\"q\":1}", ItemStatus.COMPLETED, null),
            new FunctionCallOutputItem(null, "c1", FunctionCallOutputValue.of("result"), null, null),
            new FunctionCallOutputItem(null, "c1", FunctionCallOutputValue.of(everyPart()), null, null),
            new ReasoningItem("r1", List.of(new ContentPart.SummaryText("s", null)), null, "enc", null, null),
            new ItemReferenceItem("ref1", null),
            new WebSearchCallItem("w1", HostedToolStatus.COMPLETED, null, null, null),
            new CodeInterpreterCallItem("ci1", HostedToolStatus.FAILED, CodeInterpreterCallItem.CodeOperation.EXECUTE,
                "python", "print(1)", null, null, null, "1", null, 0, null, null, null, null),
            new McpCallItem("mc1", HostedToolStatus.COMPLETED, "srv", "tool", mapper.readTree("{\"a\":1}"),
                TextNode.valueOf("ok"), null, null, null),
            new McpListToolsItem("ml1", HostedToolStatus.COMPLETED, "srv", List.of(), null),
            new McpApprovalRequestItem("ar1", HostedToolStatus.COMPLETED, "srv", "tool", mapper.readTree("{}"), null),
            new McpApprovalResponseItem("ap1", HostedToolStatus.COMPLETED, "ar1", true, null, null),
            new ProviderItem("p1", "acme", "note", Map.of("a", TextNode.valueOf("b")), null));
    }

    @Test
    void requestAndResponseWithEveryItemAndPartTypeRoundTrip() throws Exception {
        LlmRequest request = LlmRequest.builder()
            .model("m")
            .input(everyItem(mapper))
            .contextManagement(List.of(new ContextManagement("compaction", 1000)))
            .temperature(0.5)
            .build();
        String json = mapper.writeValueAsString(request);
        assertEquals(request, mapper.readValue(json, LlmRequest.class));
        // Config fields have the snake_case names that the loss paths give them.
        var config = mapper.readValue(
            "{\"model\":\"m\",\"input\":[],\"config\":{\"top_p\":0.5,\"top_k\":3,\"stop_sequences\":[\"END\"]}}",
            LlmRequest.class).config();
        assertEquals(List.of(new BigDecimal("0.5"), 3, List.of("END")), List.of(config.topP(), config.topK(), config.stopSequences()));

        LlmResponse response = LlmResponse.builder()
            .id("resp")
            .model("m")
            .createdAt(5L)
            .status(ResponseStatus.INCOMPLETE)
            .incompleteDetails(new IncompleteDetails("max_output_tokens", null))
            .output(everyItem(mapper))
            .build();
        assertEquals(response, mapper.readValue(mapper.writeValueAsString(response), LlmResponse.class));

        OrEvent event = new OrEvent.Error(new ErrorPayload("error", "c", "boom", null, null, null));
        assertEquals(event, mapper.readValue(mapper.writeValueAsString(event), OrEvent.class));
    }

    @Test
    void functionCallOutputIsAStringOrAnArrayOfParts() throws Exception {
        JsonNode text = mapper.valueToTree(new FunctionCallOutputItem(null, "c", FunctionCallOutputValue.of("x"), null, null));
        assertEquals("x", text.get("output").textValue());
        FunctionCallOutputItem parts = (FunctionCallOutputItem) mapper.readValue(
            "{\"type\":\"function_call_output\",\"call_id\":\"c\",\"output\":[{\"type\":\"input_text\",\"text\":\"a\"}]}",
            Item.class);
        assertInstanceOf(FunctionCallOutputValue.Parts.class, parts.outputValue());
        assertEquals("a", parts.outputValue().asText());
    }

    @Test
    void unknownTypesWithoutProviderPrefixAreRefusedAndPrefixedOnesKept() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> mapper.readValue("{\"type\":\"bogus\"}", Item.class));
        assertThrows(IllegalArgumentException.class,
            () -> mapper.readValue("{\"type\":\"bogus\",\"text\":\"x\"}", ContentPart.class));
        Item item = mapper.readValue("{\"type\":\"acme:note\",\"id\":\"i\",\"x\":1}", Item.class);
        assertEquals("acme:note", item.type());
        ContentPart part = mapper.readValue("{\"type\":\"acme:blob\",\"x\":1}", ContentPart.class);
        assertEquals(Map.of("x", IntNode.valueOf(1)), ((ContentPart.ProviderContentPart) part).data());
    }
}
