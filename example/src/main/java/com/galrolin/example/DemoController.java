/*
 * Exposes two GET endpoints that hand their work to NoteService: /notes stores a note and returns
 * a greeting, and /fail runs a query on a missing table. Any SQLException passes up to Spring
 * unhandled.
 */
package com.galrolin.example;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import java.sql.SQLException;

@Api("笔记/演示")
@RestController
public class DemoController {

    private final NoteService noteService;

    public DemoController(NoteService noteService) {
        this.noteService = noteService;
    }

    @ApiOperation("保存笔记，并问候!")
    @GetMapping("/notes")
    public String notes(@RequestParam("text") String text) throws SQLException {
        // For example, GET /notes?text=hi answers with the greeting plus the stored count, such as
        // "hello hi (1)" the first time.
        return noteService.addNote(text);
    }

    @ApiOperation("查询不存在的表")
    @GetMapping("/fail")
    public String fail() throws SQLException {
        return noteService.findMissing();
    }
}
