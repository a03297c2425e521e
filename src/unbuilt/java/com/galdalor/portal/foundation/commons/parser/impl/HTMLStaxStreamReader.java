/*
 * Extends the Woodstox TypedStreamReader to change how entity references are resolved. The two
 * simple-entity hooks ignore the flag they receive and always call the superclass with false. For
 * other entity references, resolveNonCharEntity makes sure enough input is buffered, returns null
 * for numeric references, and otherwise parses the entity name and looks up its declaration. The
 * static factory builds the element stack from the reader configuration and passes it to the
 * protected constructor.
 */
package com.galdalor.portal.foundation.commons.parser.impl;

import com.ctc.wstx.api.ReaderConfig;
import com.ctc.wstx.ent.EntityDecl;
import com.ctc.wstx.io.BranchingReaderSource;
import com.ctc.wstx.io.InputBootstrapper;
import com.ctc.wstx.sr.InputElementStack;
import com.ctc.wstx.sr.ReaderCreator;
import com.ctc.wstx.sr.TypedStreamReader;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public class HTMLStaxStreamReader extends TypedStreamReader {

    protected HTMLStaxStreamReader(InputBootstrapper bs, BranchingReaderSource input, ReaderCreator owner,
            ReaderConfig cfg, InputElementStack elemStack, boolean forER) throws IOException, XMLStreamException {
        super(bs, input, owner, cfg, elemStack, forER);
    }

    public static HTMLStaxStreamReader createHTMLStaxStreamReader(BranchingReaderSource input, ReaderCreator owner,
            ReaderConfig cfg, InputBootstrapper bs, boolean forER) throws IOException, XMLStreamException {
        // The factory takes the bootstrapper after the config, while the constructor takes it
        // first; createElementStack builds the element stack from the given configuration.
        return new HTMLStaxStreamReader(bs, input, owner, cfg, createElementStack(cfg), forER);
    }

    @Override
    protected int resolveSimpleEntity(boolean checkStd) throws XMLStreamException {
        // Whatever checkStd the caller passes, the superclass always receives false.
        return super.resolveSimpleEntity(false);
    }

    @Override
    protected int resolveCharOnlyEntity(boolean checkStd) throws XMLStreamException {
        return super.resolveCharOnlyEntity(false);
    }

    @Override
    protected EntityDecl resolveNonCharEntity() throws XMLStreamException {

        // Make sure enough input is buffered to read the entity reference
        int avail = mInputEnd - mInputPtr;
        // When fewer than 6 characters remain in the buffer, the pointer steps back one for the
        // ensureInput(6) call and forward again afterwards, so it ends where it started.
        if (avail < 6) {
            --mInputPtr;
            if (!ensureInput(6)) {
                avail = inputInBuffer(); // only part is available
                // A partial refill with under 3 buffered characters is treated as input ending
                // inside the entity reference.
                if (avail < 3) {
                    throwUnexpectedEOF(" in entity reference");
                }
            } else {
                avail = 6;
            }
            ++mInputPtr;
        }

        char c = mInputBuffer[mInputPtr];
        // A '#' marks a numeric reference; null is returned with the pointer still on the '#', so
        // no declaration lookup happens.
        if (c == '#') { // numeric (char) entity
            return null;
        }

        // Moves past the first name character, which is passed to parseEntityName as the start of
        // the name; the parsed name is kept in mCurrName and then used for the lookup.
        mInputPtr++;
        String id = parseEntityName(c);
        mCurrName = id;
        // Look up the declaration of the named entity
        return findEntity(id, null);

    }

}
