package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;

/**
 * Form bean of a new support group and its CI.
 */
public class QueueDefForm extends AddCIForm {
    private String queueName = null;

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }
}
